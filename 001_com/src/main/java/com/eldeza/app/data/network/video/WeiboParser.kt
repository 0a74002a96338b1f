/*
 * Turns a detected Weibo link into a VideoParseResult by fetching post or video JSON and
 * collecting its downloadable media. parse dispatches on link.kind. "status" ids and numeric "tv"
 * ids go through parseStatus, which GETs the mobile statuses API, checks the status code, content
 * type and JSON, then hands the data object to buildResult. "fid" ids go through parseFidVideo,
 * which POSTs a form to the h5 video component API. Both paths name files with resolveTitle and
 * give every VideoMedia the headers from buildHeaders. buildResult recurses at most once into
 * retweeted_status when the post itself has no media.
 */
package com.eldeza.app.data.network.video

import com.eldeza.app.data.download.DownloadPathPolicy
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 微博视频/图集解析器。
 *
 * 策略：
 * 1. status                     → m.weibo.cn/statuses/show?id=
 * 2. tv（数字 ID）              → 按 7 位一段转为 base62 后走与 1 相同的 API
 * 3. fid                        → h5.video.weibo.com 接口
 * 4. 命中 retweeted_status      → 若当前微博无媒体，自动解析被转发的微博
 */
object WeiboParser : VideoParser {
    override val platform: VideoPlatform = VideoPlatform.WEIBO

    private const val REFERER = "https://weibo.com/"

    /**
     * "tv" differs from "status" only in that its numeric id is first converted by decodeShortId;
     * any other kind throws UNSUPPORTED.
     */
    override suspend fun parse(link: DetectedVideoLink, cookie: String): VideoParseResult =
        when (link.kind) {
            "status" -> parseStatus(link, link.id, cookie)
            "tv" -> parseStatus(link, decodeShortId(link.id), cookie)
            "fid" -> parseFidVideo(link, cookie)
            else -> throw VideoParseException(
                VideoParseErrorKind.UNSUPPORTED,
                "不支持的微博链接形态：${link.kind}",
            )
        }

    private suspend fun parseStatus(
        link: DetectedVideoLink,
        id: String,
        cookie: String,
    ): VideoParseResult {
        val headers = buildMap {
            put("accept", "application/json, text/plain, */*")
            put("referer", "https://m.weibo.cn/detail/$id")
            put("origin", "https://m.weibo.cn")
            put("x-requested-with", "XMLHttpRequest")
            put("mweibo-pwa", "1")
            put("sec-fetch-site", "same-origin")
            put("sec-fetch-mode", "cors")
            put("sec-fetch-dest", "empty")
            put(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
            )
            // A blank cookie leaves the Cookie header out, so the request is made without a login
            // session.
            if (cookie.isNotBlank()) put("Cookie", cookie)
        }

        // 带 _ 参数防缓存
        val apiUrl = "https://m.weibo.cn/statuses/show?id=$id&_=${System.currentTimeMillis()}"
        // With redirects disabled, a 3xx answer is not followed; it fails the 200 check below and
        // is reported as UNKNOWN.
        val response = VideoHttp.request(apiUrl, headers = headers, followRedirects = false)

        if (response.status != 200) {
            // 403, 418 and 429 map to BLOCKED and 404 and 410 map to NOT_FOUND; every other
            // non-200 code becomes UNKNOWN with the code in the message.
            throw when (response.status) {
                403, 418, 429 -> VideoParseException(
                    VideoParseErrorKind.BLOCKED,
                    "微博被风控拦截（HTTP ${response.status}），可更换 UA/Referer 或稍后重试",
                )

                404, 410 -> VideoParseException(
                    VideoParseErrorKind.NOT_FOUND,
                    "微博内容不存在或已删除（HTTP ${response.status}）",
                )

                else -> VideoParseException(
                    VideoParseErrorKind.UNKNOWN,
                    "微博数据获取失败（HTTP ${response.status}）",
                )
            }
        }

        // The header name is matched case-insensitively. A missing header yields "", which fails
        // the check and is reported as BLOCKED. The check uses contains, so "application/json;
        // charset=utf-8" passes.
        val contentType = response.headers.entries
            .firstOrNull { it.key.equals("content-type", ignoreCase = true) }?.value.orEmpty()
        if (!contentType.contains("application/json")) {
            throw VideoParseException(
                VideoParseErrorKind.BLOCKED,
                "微博接口返回的不是 JSON（content-type: $contentType），多半被风控拦截",
            )
        }

        // A body that is not a valid JSON object is rethrown as UNKNOWN, with the parser error
        // kept as the cause.
        val json = runCatching { JSONObject(response.body) }
            .getOrElse {
                throw VideoParseException(
                    VideoParseErrorKind.UNKNOWN,
                    "微博返回数据解析失败",
                    it,
                )
            }

        // An HTTP 200 reply without a data object is treated as a deleted or missing post.
        val data = json.optJSONObject("data")
            ?: throw VideoParseException(VideoParseErrorKind.NOT_FOUND, "微博内容不存在或已删除")

        // The retweet fallback is enabled only at this entry point, which keeps the recursion in
        // buildResult to one level.
        return buildResult(link, data, cookie, allowRetweetFallback = true)
    }

    /**
     * 解析微博视频号视频（fid）：
     * POST h5.video.weibo.com/api/component?page=/show/{fid}，从 Component_Play_Playinfo 的 urls 中取第一个地址。
     */
    private suspend fun parseFidVideo(link: DetectedVideoLink, cookie: String): VideoParseResult {
        val apiUrl = "https://h5.video.weibo.com/api/component?page=/show/${link.id}"
        val headers = buildMap {
            put("Referer", "https://h5.video.weibo.com/show/${link.id}")
            put(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
            )
            if (cookie.isNotBlank()) put("Cookie", cookie)
        }
        // The id is inserted into the JSON text as is, and the whole string is sent as the single
        // form field "data".
        val payload = """{"Component_Play_Playinfo":{"oid":"${link.id}"}}"""
        val body = VideoHttp.postForm(
            apiUrl,
            mapOf("data" to payload),
            headers,
            "微博视频",
        )
        val json = runCatching { JSONObject(body) }.getOrElse {
            throw VideoParseException(VideoParseErrorKind.UNKNOWN, "微博视频接口返回数据解析失败", it)
        }
        // A missing data object or a missing Component_Play_Playinfo both end in NOT_FOUND.
        val component = json.optJSONObject("data")?.optJSONObject("Component_Play_Playinfo")
            ?: throw VideoParseException(VideoParseErrorKind.NOT_FOUND, "微博视频数据为空（作品可能已删除）")

        val requestHeaders = buildHeaders(cookie)
        val rawTitle = component.optNonBlankString("title")
        val title = resolveTitle(rawTitle, link)
        val coverUrl = toAbsoluteUrl(component.optNonBlankString("cover_image"))
        val media = mutableListOf<VideoMedia>()

        val urls = component.optJSONObject("urls")
        // Takes the first key the iterator yields, whatever quality it names. If that entry is
        // blank, streamUrl stays blank, because stream_url is tried only when urls is absent or
        // empty.
        val firstKey = urls?.keys()?.asSequence()?.firstOrNull()
        val streamUrl = if (urls != null && firstKey != null) {
            toAbsoluteUrl(urls.optNonBlankString(firstKey))
        } else {
            toAbsoluteUrl(component.optNonBlankString("stream_url"))
        }
        // Without a stream the result is still returned, with an empty media list, rather than
        // throwing.
        if (streamUrl.isNotBlank()) {
            media += VideoMedia(
                url = streamUrl,
                kind = VideoMediaKind.VIDEO,
                fileName = "$title.mp4",
                headers = requestHeaders,
            )
        }

        val reward = component.optJSONObject("reward")
        // The result title is the raw, possibly empty title, while the file name uses the
        // sanitized fallback title.
        return VideoParseResult(
            platform = platform,
            title = rawTitle,
            author = reward?.optJSONObject("user")?.optNonBlankString("name").orEmpty(),
            avatar = reward?.optJSONObject("user")?.optNonBlankString("profile_image_url").orEmpty(),
            cover = coverUrl,
            text = htmlToText(component.optNonBlankString("text")),
            timestampSeconds = parseTimestamp(component.optNonBlankString("real_date")),
            url = link.url,
            medias = media,
        )
    }

    // ── 构建 ──────────────────────────────────────────

    private fun buildResult(
        link: DetectedVideoLink,
        json: JSONObject,
        cookie: String,
        allowRetweetFallback: Boolean,
    ): VideoParseResult {
        val headers = buildHeaders(cookie)
        val pageInfo = json.optJSONObject("page_info")
        val rawTitle = pageInfo?.optNonBlankString("title").orEmpty()
        val title = resolveTitle(rawTitle, link)
        val media = mutableListOf<VideoMedia>()

        // 视频
        val videoUrl = pickMp4Url(pageInfo)
        // pickMp4Url returns "" when page_info or its urls are absent, so posts that only have
        // pictures add no video entry.
        if (videoUrl.isNotBlank()) {
            media += VideoMedia(
                url = videoUrl,
                kind = VideoMediaKind.VIDEO,
                fileName = "$title.mp4",
                headers = headers,
            )
        }

        // 图片（可能混有 Live Photo）
        val pics = json.optJSONArray("pics")
        if (pics != null) {
            // imgIndex counts only pictures that have a large URL, so numbering has no gaps. If
            // pics[1] lacks one, pics[0] becomes _1 and pics[2] becomes _2.
            var imgIndex = 0
            for (i in 0 until pics.length()) {
                val pic = pics.optJSONObject(i) ?: continue
                val largeUrl = pic.optJSONObject("large")?.optNonBlankString("url").orEmpty()
                if (largeUrl.isBlank()) continue
                imgIndex++
                val videoSrc = pic.optNonBlankString("videoSrc")
                media += VideoMedia(
                    url = largeUrl,
                    kind = VideoMediaKind.IMAGE,
                    fileName = "${title}_$imgIndex.jpg",
                    headers = headers,
                    quality = if (videoSrc.isNotBlank()) "动图" else "原图",
                    motionUrl = videoSrc,
                )
            }
        }

        // 当前微博在 pics/page_info 都没有媒体时，尝试解析被转发的微博
        if (media.isEmpty() && allowRetweetFallback) {
            val retweeted = json.optJSONObject("retweeted_status")
            if (retweeted != null) {
                // The retweeted post's result replaces this one entirely, including author, text
                // and URL. Passing false stops a retweet of a retweet from being followed.
                return buildResult(link, retweeted, cookie, allowRetweetFallback = false)
            }
        }

        val user = json.optJSONObject("user")
        // optLong gives 0 for a missing or non-numeric id, and any non-positive value collapses to
        // 0.
        val uid = user?.optLong("id", 0)?.takeIf { it > 0 } ?: 0L
        val bid = json.optNonBlankString("bid")
        val originalUrl = if (uid > 0 && bid.isNotBlank()) {
            "https://weibo.com/$uid/$bid"
        } else {
            link.url
        }

        return VideoParseResult(
            platform = platform,
            title = rawTitle,
            author = user?.optNonBlankString("screen_name").orEmpty(),
            avatar = user?.optNonBlankString("profile_image_url").orEmpty(),
            cover = pageInfo?.optJSONObject("page_pic")?.optNonBlankString("url").orEmpty(),
            text = stripHtml(json.optNonBlankString("text")),
            timestampSeconds = parseCreatedAt(json.optNonBlankString("created_at")),
            url = originalUrl,
            medias = media,
        )
    }

    // ── 工具函数 ──────────────────────────────────────

    /** 从 urls 中取最高画质的 MP4（720p → hd → ld）。 */
    private fun pickMp4Url(pageInfo: JSONObject?): String {
        val url = pageInfo?.optJSONObject("urls") ?: return ""
        // ifBlank evaluates each fallback only when needed, giving the order 720p, then hd, then
        // ld. If all three are blank, toAbsoluteUrl returns "".
        val candidates = url.optNonBlankString("mp4_720p_mp4")
            .ifBlank { url.optNonBlankString("mp4_hd_mp4") }
            .ifBlank { url.optNonBlankString("mp4_ld_mp4") }
        return toAbsoluteUrl(candidates)
    }

    private fun stripHtml(html: String): String {
        // Only the exact "<br />" form turns into a newline. Other break tags such as "<br>" are
        // removed by the regex without leaving a newline, and HTML entities are left as they are.
        val withBreaks = html.replace("<br />", "\n")
        return withBreaks.replace(Regex("<[^>]*>"), "")
    }

    /** 去标签 + 去双换行 + trim。 */
    private fun htmlToText(html: String): String =
        html.replace(Regex("<[^>]*>"), "")
            .replace("\n\n", "")
            .trim()

    /**
     * Locale.US lets the English day and month names and the numeric zone offset parse on any
     * device locale. A blank or unparsable value yields 0.
     */
    private fun parseCreatedAt(value: String): Long {
        if (value.isBlank()) return 0L
        return runCatching {
            val fmt = SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US)
            fmt.parse(value)?.time?.div(1000) ?: 0L
        }.getOrDefault(0L)
    }

    /**
     * A digit-only value above 10^12 is read as milliseconds, so 1500000000000 becomes 1500000000,
     * and smaller values are taken as seconds. toLongOrNull turns digit strings too long for a
     * Long into 0.
     */
    private fun parseTimestamp(value: String): Long {
        if (value.isBlank()) return 0L
        if (value.all { it.isDigit() }) {
            val ts = value.toLongOrNull() ?: return 0L
            return if (ts > 1_000_000_000_000L) ts / 1000 else ts
        }
        // The pattern with time is tried first so the time of day is kept. A date-only string
        // makes it throw, which runCatching absorbs, and the second pattern then matches. Both
        // parse in the device's default time zone.
        for (fmt in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")) {
            val millis = runCatching {
                SimpleDateFormat(fmt, Locale.US).parse(value)?.time
            }.getOrNull()
            if (millis != null) return millis / 1000
        }
        return 0L
    }

    private fun toAbsoluteUrl(url: String): String = when {
        url.isBlank() -> ""
        url.startsWith("http") -> url
        url.startsWith("//") -> "https:$url"
        else -> "https://$url"
    }

    /**
     * Digits run 0-9, then a-z, then A-Z, so 61 gives "Z" and 62 gives "10". A negative value
     * never enters the loop and gives "".
     */
    private fun encodeBase62(value: Long): String {
        val alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
        if (value == 0L) return "0"
        val sb = StringBuilder()
        var v = value
        while (v > 0) {
            sb.insert(0, alphabet[(v % 62).toInt()])
            v /= 62
        }
        return sb.toString()
    }

    /** 将数字 ID 从末尾起按 7 位一段转为 base62（非末段补足 4 位），拼成微博 mid。 */
    private fun decodeShortId(id: String): String {
        val reversed = id.reversed()
        if (reversed.isEmpty()) return ""
        val segmentSize = 7
        // This is a ceiling division; 8 digits give 2 segments, the first of 7 and the second of
        // 1.
        val segments = (reversed.length + segmentSize - 1) / segmentSize
        val parts = mutableListOf<String>()
        for (i in 0 until segments) {
            val chunk = reversed.substring(i * segmentSize, minOf((i + 1) * segmentSize, reversed.length))
            // A non-digit id makes toLong throw NumberFormatException, which parse does not
            // convert into a VideoParseException.
            val num = chunk.reversed().toLong()
            var part = encodeBase62(num)
            // Padding applies to every segment except the most significant one. For example,
            // "10000001" splits into "0000001", which becomes "0001", and "1", which gives
            // "10001". Seven digits never need more than 4 base62 characters.
            if (i < segments - 1 && part.length < 4) {
                part = "0".repeat(4 - part.length) + part
            }
            parts.add(part)
        }
        return parts.reversed().joinToString("")
    }

    /**
     * These headers go to the media downloads, not to the API calls, which build their own header
     * sets.
     */
    private fun buildHeaders(cookie: String): Map<String, String> = buildMap {
        put(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
        )
        put("Referer", REFERER)
        if (cookie.isNotBlank()) put("Cookie", cookie)
    }

    /**
     * The name is sanitized and cut to 80 characters. If nothing is left, "<displayName>_<id>" is
     * used, so an empty title with id "abc" still yields a usable file name.
     */
    private fun resolveTitle(title: String, link: DetectedVideoLink): String =
        DownloadPathPolicy.sanitizeName(title).take(80)
            .ifBlank { "${platform.displayName}_${link.id}" }
}

