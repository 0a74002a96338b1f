/*
 * Turns detected Weibo links into a VideoParseResult. parse picks a path from link.kind: status
 * and tv links fetch m.weibo.cn statuses/show, and tv ids are first converted with mid2id; fid
 * links post a form to h5.video.weibo.com. Status JSON goes through buildWeiboData, which collects
 * the video and images and may retry once on the retweeted post. Both paths share httpsUrl,
 * fileBase and mediaHeaders, so every media item carries the same UA, Referer and optional Cookie
 * for download.
 */
package com.eldeza.app.data.network.video

import com.eldeza.app.data.download.DownloadPathPolicy
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

/** 微博解析（m.weibo.cn / h5.video.weibo.com）。 */
object WeiboParser : VideoParser {
    override val platform: VideoPlatform = VideoPlatform.WEIBO

    /**
     * Sent as the Referer on media downloads only; API requests set their own Referer and Origin
     * per call.
     */
    private const val REFERER = "https://weibo.com/"

    override suspend fun parse(link: DetectedVideoLink, cookie: String): VideoParseResult {
        // Any kind other than status, tv or fid fails with UNSUPPORTED, so a new link shape needs
        // a branch here.
        return when (link.kind) {
            "status" -> parseWeiboStatus(link, link.id, cookie)
            "tv" -> parseWeiboStatus(link, mid2id(link.id), cookie)
            "fid" -> parseVideoFid(link, cookie)
            else -> throw VideoParseException(
                VideoParseErrorKind.UNSUPPORTED,
                "不支持的微博链接形态：${link.kind}",
            )
        }
    }

    private suspend fun parseWeiboStatus(
        link: DetectedVideoLink,
        weiboId: String,
        cookie: String,
    ): VideoParseResult {
        val headers = buildMap {
            put("accept", "application/json, text/plain, */*")
            put("referer", "https://m.weibo.cn/detail/$weiboId")
            put("origin", "https://m.weibo.cn")
            put("x-requested-with", "XMLHttpRequest")
            put("mweibo-pwa", "1")
            put("sec-fetch-site", "same-origin")
            put("sec-fetch-mode", "cors")
            put("sec-fetch-dest", "empty")
            put(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
            )
            if (cookie.isNotBlank()) put("Cookie", cookie)
        }
        // The _ millisecond parameter gives each request a distinct URL.
        val url = "https://m.weibo.cn/statuses/show?id=$weiboId&_=${System.currentTimeMillis()}"
        // Redirects are not followed, so a 3xx reply is not 200 and ends up in the UNKNOWN branch
        // below.
        val response = VideoHttp.request(url, headers = headers, followRedirects = false)
        if (response.status != 200) {
            throw when (response.status) {
                429, 403, 418 -> VideoParseException(
                    VideoParseErrorKind.BLOCKED,
                    "微博被风控拦截\uFF08HTTP ${response.status}\uFF09\uFF0C可更换 UA/Referer 或稍后重试",
                )
                404, 410 -> VideoParseException(
                    VideoParseErrorKind.NOT_FOUND,
                    "微博内容不存在或已删除\uFF08HTTP ${response.status}\uFF09",
                )
                else -> VideoParseException(
                    VideoParseErrorKind.UNKNOWN,
                    "微博数据获取失败\uFF08HTTP ${response.status}\uFF09",
                )
            }
        }
        // Header names are matched ignoring case; a missing Content-Type becomes an empty string
        // and fails the JSON check.
        val contentType = response.headers.entries.firstOrNull { it.key.equals("content-type", true) }?.value
            ?: ""
        if (!contentType.contains("application/json")) {
            throw VideoParseException(
                VideoParseErrorKind.BLOCKED,
                "微博接口返回的不是 JSON\uFF08content-type: $contentType\uFF09，多半被风控拦截",
            )
        }
        val json =
            runCatching { JSONObject(response.body) }.getOrElse {
                throw VideoParseException(
                    VideoParseErrorKind.UNKNOWN,
                    "微博返回数据解析失败",
                    it,
                )
            }
        // A body without a data object is reported as NOT_FOUND, not as a parse error.
        val data = json.optJSONObject("data")
            ?: throw VideoParseException(
                VideoParseErrorKind.NOT_FOUND,
                "微博内容不存在或已删除",
            )
        // true allows one fallback to retweeted_status when this post has no media.
        return buildWeiboData(link, data, cookie, true)
    }

    /** 视频号 / fid：h5.video.weibo.com。 */
    private suspend fun parseVideoFid(link: DetectedVideoLink, cookie: String): VideoParseResult {
        val reqUrl = "https://h5.video.weibo.com/api/component?page=/show/${link.id}"
        val headers = buildMap {
            put("Referer", "https://h5.video.weibo.com/show/${link.id}")
            put(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
            )
            if (cookie.isNotBlank()) put("Cookie", cookie)
        }
        // The oid is put into the JSON text without escaping, so it is expected to need none.
        val form = mapOf(
            "data" to "{\"Component_Play_Playinfo\":{\"oid\":\"${link.id}\"}}",
        )
        val text = VideoHttp.postForm(reqUrl, form, headers, "微博视频")
        val json =
            runCatching { JSONObject(text) }.getOrElse {
                throw VideoParseException(
                    VideoParseErrorKind.UNKNOWN,
                    "微博视频接口返回数据解析失败",
                    it,
                )
            }
        // Both data and Component_Play_Playinfo must be present; otherwise NOT_FOUND is thrown.
        val data = json.optJSONObject("data")?.optJSONObject("Component_Play_Playinfo")
            ?: throw VideoParseException(
                VideoParseErrorKind.NOT_FOUND,
                "微博视频数据为空（作品可能已删除）",
            )
        val mediaHeaders = mediaHeaders(cookie)
        val title = data.str("title")
        val base = fileBase(title, link)
        val cover = httpsUrl(data.str("cover_image"))
        val medias =
            buildList {
                val urls = data.optJSONObject("urls")
                // Only the first key the urls iterator yields is used; if urls is missing or
                // empty, stream_url is used instead.
                val key = urls?.keys()?.asSequence()?.firstOrNull()
                val videoUrl =
                    if (urls != null && key != null) {
                        httpsUrl(urls.str(key))
                    } else {
                        httpsUrl(data.str("stream_url"))
                    }
                // A blank URL adds nothing, so the result can hold an empty media list instead of
                // throwing.
                if (videoUrl.isNotBlank()) {
                    add(
                        VideoMedia(
                            videoUrl,
                            VideoMediaKind.VIDEO,
                            "$base.mp4",
                            headers = mediaHeaders,
                        ),
                    )
                }
            }
        return VideoParseResult(
            platform = platform,
            title = title,
            author = data.optJSONObject("reward")?.optJSONObject("user")?.str("name").orEmpty(),
            avatar = data.optJSONObject("reward")?.optJSONObject("user")?.str("profile_image_url").orEmpty(),
            cover = cover,
            text = cleanFidText(data.str("text")),
            timestampSeconds = parseRealDate(data.str("real_date")),
            url = link.url,
            medias = medias,
        )
    }

    /**
     * Builds the result from one status object. Media order is the video first, then images in
     * pics order.
     */
    private fun buildWeiboData(
        link: DetectedVideoLink,
        data: JSONObject,
        cookie: String,
        allowRetweet: Boolean,
    ): VideoParseResult {
        val mediaHeaders = mediaHeaders(cookie)
        val pageInfo = data.optJSONObject("page_info")
        val title = pageInfo?.str("title").orEmpty()
        val base = fileBase(title, link)
        val medias =
            buildList {
                val videoUrl = weiboVideoUrl(pageInfo)
                if (videoUrl.isNotBlank()) {
                    add(VideoMedia(videoUrl, VideoMediaKind.VIDEO, "$base.mp4", headers = mediaHeaders))
                }
                val pics = data.optJSONArray("pics")
                if (pics != null) {
                    // i counts only added images, so names stay consecutive: if the second of
                    // three pics has no large url, the files are _1.jpg and _2.jpg.
                    var i = 0
                    for (idx in 0 until pics.length()) {
                        val pic = pics.optJSONObject(idx) ?: continue
                        val url = pic.optJSONObject("large")?.str("url").orEmpty()
                        if (url.isBlank()) continue
                        val videoSrc = pic.str("videoSrc")
                        i++
                        add(
                            VideoMedia(
                                url,
                                VideoMediaKind.IMAGE,
                                "${base}_$i.jpg",
                                headers = mediaHeaders,
                                quality = if (videoSrc.isNotBlank()) "动图" else "原图",
                                motionUrl = videoSrc,
                            ),
                        )
                    }
                }
            }
        // 本条没有媒体时改用被转发的原微博再解一次
        if (medias.isEmpty() && allowRetweet) {
            // Recursing with allowRetweet false limits the fallback to one level; author, text and
            // time then come from the retweeted post.
            val retweeted = data.optJSONObject("retweeted_status")
            if (retweeted != null) {
                return buildWeiboData(link, retweeted, cookie, false)
            }
        }
        val user = data.optJSONObject("user")
        // With no user or no id, userId stays 0 and the canonical URL below is skipped.
        val userId = user?.optLong("id", 0L) ?: 0L
        val bid = data.str("bid")
        return VideoParseResult(
            platform = platform,
            title = title,
            author = user?.str("screen_name").orEmpty(),
            avatar = user?.str("profile_image_url").orEmpty(),
            cover = pageInfo?.optJSONObject("page_pic")?.str("url").orEmpty(),
            text = cleanStatusText(data.str("text")),
            timestampSeconds = parseWeiboTime(data.str("created_at")),
            url =
                if (userId > 0L && bid.isNotBlank()) {
                    "https://weibo.com/$userId/$bid"
                } else {
                    // Falls back to the original link when either the user id or bid is missing.
                    link.url
                },
            medias = medias,
        )
    }

    /** 依次取 720p、hd、ld 中第一个非空的视频地址。 */
    private fun weiboVideoUrl(pageInfo: JSONObject?): String {
        val urls = pageInfo?.optJSONObject("urls") ?: return ""
        // If all three keys are blank, httpsUrl returns an empty string and no video is added.
        val url = urls.str("mp4_720p_mp4").ifBlank {
            urls.str("mp4_hd_mp4").ifBlank { urls.str("mp4_ld_mp4") }
        }
        return httpsUrl(url)
    }

    /**
     * <br /> is turned into a newline before tags are removed, since the tag regex would otherwise
     * drop it.
     */
    private fun cleanStatusText(raw: String): String =
        raw.replace("<br />", "\n").replace(Regex("<[^>]*>"), "")

    /**
     * Double newlines are removed entirely, not reduced to one, and the result is trimmed.
     */
    private fun cleanFidText(raw: String): String =
        raw.replace(Regex("<[^>]*>"), "").replace("\n\n", "").trim()

    private fun parseWeiboTime(createdAt: String): Long {
        if (createdAt.isBlank()) return 0L
        // Locale.US lets English day and month names parse whatever the device language; the Z
        // field supplies the offset, and a parse failure yields 0.
        val millis = runCatching {
            SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(createdAt)?.time
        }.getOrNull()
        return millis?.div(1000) ?: 0L
    }

    /** 视频号 real_date：纯数字 = 时间戳；否则按 yyyy-MM-dd(HH:mm:ss) 解析。 */
    private fun parseRealDate(value: String): Long {
        if (value.isBlank()) return 0L
        // An all-digit value is a timestamp; above 1_000_000_000_000 it is treated as
        // milliseconds, so 1700000000000 becomes 1700000000.
        if (value.all { it.isDigit() }) {
            val n = value.toLongOrNull() ?: return 0L
            return if (n > 1_000_000_000_000L) n / 1000 else n
        }
        // The longer pattern is tried first, so a date-only value fails it and matches the second.
        // Neither sets a zone, so the device's default time zone applies.
        for (fmt in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")) {
            val ts = runCatching { SimpleDateFormat(fmt, Locale.US).parse(value)?.time }.getOrNull()
            if (ts != null) return ts / 1000
        }
        return 0L
    }

    /** 补全为完整地址：已带 http 的原样返回，// 开头补 https:，其余补 https://。 */
    private fun httpsUrl(value: String): String =
        when {
            value.isBlank() -> ""
            // Any value starting with http, including http:, is kept unchanged.
            value.startsWith("http") -> value
            value.startsWith("//") -> "https:$value"
            else -> "https://$value"
        }

    /**
     * Writes a non-negative number in base 62 with the digits 0-9, a-z and A-Z in that order; for
     * example 123456 gives w7e. A negative number returns an empty string.
     */
    private fun base62Encode(number: Long): String {
        val chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
        if (number == 0L) return "0"
        var num = number
        val result = StringBuilder()
        while (num > 0) {
            val r = (num % 62).toInt()
            result.insert(0, chars[r])
            num /= 62
        }
        return result.toString()
    }

    /**
     * Splits the decimal string into 7-digit groups from the right and base62-encodes each group.
     * Every group except the leftmost is padded to 4 characters. For example 4567890123456 splits
     * into 456789 and 0123456, which give 1UPz and 0w7e, joined as 1UPz0w7e. A non-digit character
     * makes toLong throw NumberFormatException.
     */
    private fun mid2id(mid: String): String {
        val reversed = mid.reversed()
        if (reversed.isEmpty()) return ""
        // Rounds up, so 13 digits make 2 groups.
        val groupCount = (reversed.length + 6) / 7
        val result = mutableListOf<String>()
        for (i in 0 until groupCount) {
            val start = i * 7
            val end = minOf(start + 7, reversed.length)
            val group = reversed.substring(start, end).reversed()
            val num = group.toLong()
            var encoded = base62Encode(num)
            if (i < groupCount - 1 && encoded.length < 4) {
                encoded = "0".repeat(4 - encoded.length) + encoded
            }
            result.add(encoded)
        }
        return result.reversed().joinToString("")
    }

    /** 媒体下载请求头：UA、Referer，有 Cookie 时一并带上。 */
    private fun mediaHeaders(cookie: String): Map<String, String> =
        buildMap {
            put(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
            )
            put("Referer", REFERER)
            if (cookie.isNotBlank()) put("Cookie", cookie)
        }

    /**
     * The sanitized title is cut to 80 characters; if nothing remains, the name becomes the
     * platform display name plus the link id.
     */
    private fun fileBase(title: String, link: DetectedVideoLink): String =
        DownloadPathPolicy.sanitizeName(title).take(80)
            .ifBlank { "${platform.displayName}_${link.id}" }
}

/**
 * A missing key yields an empty string, which the blank checks above rely on.
 */
private fun JSONObject.str(key: String): String = optString(key, "")
