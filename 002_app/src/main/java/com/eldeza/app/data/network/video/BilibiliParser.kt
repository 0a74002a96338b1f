/*
 * Turns a Bilibili video link into a VideoParseResult by calling Bilibili's JSON endpoints through
 * VideoHttp. parse delegates to parseWithQuality, which first resolves the id to a bvid and cid
 * through the view endpoint. With a non-blank cookie it then tries the DASH path: dashQuality,
 * pickVideoTrack and dashPreferredUrl give separate video and audio URLs, and mergedPreviewUrl
 * adds a playable preview. If there is no cookie, or dashQuality returns null, it requests a
 * single-file durl stream instead. Both paths end in buildResult, with qualityOptions supplying
 * the selectable qualities. The object keeps no mutable state and builds fresh headers for every
 * request.
 */
package com.eldeza.app.data.network.video

import com.eldeza.app.data.download.DownloadPathPolicy
import org.json.JSONArray
import org.json.JSONObject

/**
 * B 站视频解析器。
 *
 * 解析链路：
 * 1. 用 view 接口把 BV 号 / av 号归一化为 bvid + cid；
 * 2. 有 Cookie 时做 dash 分轨探测，按所选画质选出视频轨与最高音轨，
 *    并抓取 durl 单文件直链作为预览播放地址；
 * 3. 否则（或分轨失败时）回退 durl 单文件直链。
 */
object BilibiliParser : VideoParser, QualitySelectableParser {

    override val platform = VideoPlatform.BILIBILI

    private const val VIEW_URL = "https://api.bilibili.com/x/web-interface/view"
    private const val PLAY_URL = "https://api.bilibili.com/x/player/playurl"
    private const val NAV_URL = "https://api.bilibili.com/x/web-interface/nav"
    private const val CODEC_AVC = 7

    /**
     * Headers for the JSON API calls; a Cookie header is added only when the cookie is non-blank,
     * so anonymous calls send none.
     */
    private fun apiHeaders(cookie: String): Map<String, String> = buildMap {
        put(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
        )
        put("Referer", "https://www.bilibili.com/")
        if (cookie.isNotBlank()) put("Cookie", cookie)
    }

    /**
     * 媒体下载请求头。
     */
    private fun mediaHeaders(cookie: String): Map<String, String> = buildMap {
        // Builds the same three headers as apiHeaders; they are attached to every VideoMedia, for
        // both the video and the audio download.
        put(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
        )
        put("Referer", "https://www.bilibili.com/")
        if (cookie.isNotBlank()) put("Cookie", cookie)
    }

    /**
     * 调用 nav 接口校验 Cookie 登录态。
     * 返回用户名表示有效，null 表示未登录或 Cookie 无效。
     */
    override suspend fun validateCookie(cookie: String): String? {
        // A blank cookie returns null without making any network call.
        if (cookie.isBlank()) return null
        // Any exception from the request becomes null, so a network failure and an invalid cookie
        // give the same result.
        val json = runCatching {
            VideoHttp.getJson(NAV_URL, apiHeaders(cookie), "B站登录态校验")
        }.getOrNull() ?: return null
        val data = json.optJSONObject("data") ?: return null
        // If isLogin is missing, optBoolean reads it as false.
        if (!data.optBoolean("isLogin")) return null
        return data.optString("uname")
    }

    /**
     * A null qn makes the DASH request default to 120 and pick the highest track; the durl
     * fallback defaults to 80.
     */
    override suspend fun parse(
        link: DetectedVideoLink,
        cookie: String,
    ): VideoParseResult = parseWithQuality(link, cookie, qn = null)

    override suspend fun parseWithQuality(
        link: DetectedVideoLink,
        cookie: String,
        qn: Int?,
    ): VideoParseResult {
        // 归一化：得到 bvid + cid
        val viewUrl = if (link.id.startsWith("BV", ignoreCase = true)) {
            "$VIEW_URL?bvid=${link.id}"
        } else {
            "$VIEW_URL?aid=${link.id.removePrefix("av")}"
        }
        // The id is sent as a bvid when it starts with BV in any case; otherwise it is sent as an
        // aid with the "av" prefix removed, which is case-sensitive.
        val view = VideoHttp.getJson(viewUrl, apiHeaders(cookie), "B站视频信息")
        // A non-zero code is reported as NOT_FOUND, with the server's code and message.
        if (view.optInt("code") != 0) {
            throw VideoParseException(
                VideoParseErrorKind.NOT_FOUND,
                "B站视频信息接口返回 code=${view.optInt("code")} msg=${view.optString("message")}",
            )
        }
        val data = view.optJSONObject("data") ?: throw VideoParseException(
            VideoParseErrorKind.UNKNOWN,
            "B站视频信息缺少 data 字段",
        )
        val bvid = data.optString("bvid")
        // Only the first page's cid is used; if pages or its first entry is missing, the top-level
        // cid is used, and optLong gives 0 when that is absent too.
        val cid = data.optJSONArray("pages")
            ?.optJSONObject(0)?.optLong("cid")
            ?: data.optLong("cid")
        if (bvid.isBlank() || cid <= 0) {
            throw VideoParseException(VideoParseErrorKind.UNKNOWN, "B站视频信息缺少 bvid/cid")
        }
        val title = data.optString("title")
        // Uses the sanitised title up to 80 characters, or "bilibili_<bvid>" when that comes out
        // blank.
        val fileNameBase = fileNameBase(title, fallback = "bilibili_$bvid")

        // 优先（需 Cookie）：DASH 分轨。视频轨（qn 为 null 取最高可用，否则优先精确匹配，
        // 再取“≤所选值中最高画质”）+ 最高音轨。
        if (cookie.isNotBlank()) {
            val dash = dashQuality(bvid, cid, cookie, qn)
            if (dash != null) {
                // 预览用“页面流”（durl）单文件直链，画质可能与下载略有差异，作为内嵌播放预览。
                val previewUrl = mergedPreviewUrl(bvid, cid, cookie)
                // The DASH path records size 0, while the durl path uses the reported size.
                val media = VideoMedia(
                    url = dash.videoUrl,
                    kind = VideoMediaKind.VIDEO,
                    fileName = "$fileNameBase.mp4",
                    size = 0L,
                    headers = mediaHeaders(cookie),
                    quality = qualityLabel(dash.quality),
                    audioUrl = dash.audioUrl,
                    audioHeaders = mediaHeaders(cookie),
                    previewUrl = previewUrl,
                )
                // The label and selectedQn come from the chosen track's id, which can be lower
                // than the requested qn.
                return buildResult(data, bvid, media, dash.qualities, dash.quality)
            }
        }

        // 回退：durl 单文件直链（未登录或 DASH 分轨失败时）。
        val playUrl = "$PLAY_URL?bvid=$bvid&cid=$cid&qn=${qn ?: 80}&fnval=1&fnver=0&fourk=1" +
            "&platform=html5&high_quality=1"
        // Reached with no cookie or after dashQuality returned null; unlike the DASH and preview
        // requests, exceptions from this call are not caught.
        val play = VideoHttp.getJson(playUrl, apiHeaders(cookie), "B站取直链")
        val playData = play.optJSONObject("data")
        val durl = playData?.optJSONArray("durl")
        // A missing data object or an empty durl array ends with UNSUPPORTED, quoting the play
        // endpoint's code and message.
        if (playData == null || durl == null || durl.length() == 0) {
            // 可能是番剧/付费内容
            throw VideoParseException(
                VideoParseErrorKind.UNSUPPORTED,
                "B站既未返回单文件直链、也未返回可合轨的分轨流（code=${play.optInt("code")} " +
                    "msg=${play.optString("message")}）：该视频可能是番剧/付费内容",
            )
        }
        // Only the first durl segment is used.
        val first = durl.optJSONObject(0) ?: throw VideoParseException(
            VideoParseErrorKind.UNKNOWN,
            "B站 durl 为空",
        )
        val videoUrl = httpsUrl(first.optString("url"))
        if (videoUrl.isBlank()) {
            throw VideoParseException(
                VideoParseErrorKind.BLOCKED,
                "B站直链为空（可能需要登录或已被风控）",
            )
        }

        // The size falls back to -1 when durl gives none, and there is no audioUrl because this is
        // a single file.
        val media = VideoMedia(
            url = videoUrl,
            kind = VideoMediaKind.VIDEO,
            fileName = "$fileNameBase.mp4",
            size = first.optLong("size", -1L),
            headers = mediaHeaders(cookie),
            quality = qualityLabel(playData.optInt("quality")),
        )
        // selectedQn is the quality the server reports, not necessarily the one requested.
        return buildResult(
            data = data,
            bvid = bvid,
            media = media,
            qualities = qualityOptions(playData),
            selectedQn = playData.optInt("quality"),
        )
    }

    /**
     * Maps the view data shared by both paths; a missing owner gives an empty author and avatar,
     * and the page URL is rebuilt from the bvid.
     */
    private fun buildResult(
        data: JSONObject,
        bvid: String,
        media: VideoMedia,
        qualities: List<VideoQuality> = emptyList(),
        selectedQn: Int = 0,
    ) = VideoParseResult(
        platform = platform,
        title = data.optString("title"),
        author = data.optJSONObject("owner")?.optString("name") ?: "",
        avatar = data.optJSONObject("owner")?.optString("face") ?: "",
        cover = httpsUrl(data.optString("pic")),
        text = data.optString("desc"),
        timestampSeconds = data.optLong("pubdate"),
        url = "https://www.bilibili.com/video/$bvid",
        medias = listOf(media),
        qualities = qualities,
        selectedQn = selectedQn,
    )

    /**
     * DASH 分轨流：选中的视频轨 + 最高音轨，以及可选画质列表。
     */
    private data class DashStream(
        val videoUrl: String,
        val audioUrl: String,
        val quality: Int,
        val qualities: List<VideoQuality>,
    )

    /**
     * 请求 DASH 分轨流；请求失败或分轨缺失时返回 null，由调用方回退单文件流。
     */
    private suspend fun dashQuality(
        bvid: String,
        cid: Long,
        cookie: String,
        qn: Int?,
    ): DashStream? {
        // The qn defaults to 120 here; any exception returns null, so the caller falls back to
        // durl.
        val json = runCatching {
            VideoHttp.getJson(
                "$PLAY_URL?bvid=$bvid&cid=$cid&qn=${qn ?: 120}&fnval=4048&fnver=0&fourk=1",
                apiHeaders(cookie),
                "B站取 DASH 直链",
            )
        }.getOrNull() ?: return null
        // A missing data, dash, video or audio entry each returns null rather than throwing.
        val data = json.optJSONObject("data") ?: return null
        val dash = data.optJSONObject("dash") ?: return null
        val videos = dash.optJSONArray("video") ?: return null
        val audios = dash.optJSONArray("audio") ?: return null
        val best = pickVideoTrack(videos, qn) ?: return null
        // Picks the audio track with the highest id; an empty audio list gives null.
        val bestAudio = (0 until audios.length())
            .mapNotNull { audios.optJSONObject(it) }
            .maxByOrNull { it.optInt("id") }
            ?: return null
        // Both URLs are required; if either has no usable URL the whole DASH result is dropped.
        val videoUrl = dashPreferredUrl(best) ?: return null
        val audioUrl = dashPreferredUrl(bestAudio) ?: return null
        return DashStream(videoUrl, audioUrl, best.optInt("id"), qualityOptions(data))
    }

    /** 从 video 轨列表里选视频轨：H.264 优先；精确匹配档位 → 档位内最高画质 → 最高画质兜底。 */
    private fun pickVideoTrack(videos: JSONArray, cap: Int?): JSONObject? {
        val tracks = (0 until videos.length()).mapNotNull { videos.optJSONObject(it) }
        if (tracks.isEmpty()) return null
        val h264 = tracks.filter { it.optInt("codecid") == CODEC_AVC } // 7 = AVC/H.264
        // If there are no H.264 tracks, every track is a candidate.
        val pool = h264.ifEmpty { tracks }
        cap?.takeIf { it > 0 }?.let { c ->
            pool.firstOrNull { it.optInt("id") == c }?.let { return it }
            pool.filter { it.optInt("id") <= c }.maxByOrNull { it.optInt("id") }?.let { return it }
            return pool.maxByOrNull { it.optInt("id") }
        }
        return pool.maxByOrNull { it.optInt("id") }
    }

    private fun qualityOptions(data: JSONObject): List<VideoQuality> {
        // The linked map keeps the first label seen for each quality, in insertion order.
        val byQuality = linkedMapOf<Int, String>()
        data.optJSONArray("support_formats")?.let { formats ->
            for (index in 0 until formats.length()) {
                val item = formats.optJSONObject(index) ?: continue
                val quality = item.optInt("quality", -1)
                if (quality <= 0) continue
                // The label falls back from new_description to display_desc, then to qualityLabel.
                val label = item.optString("new_description")
                    .ifBlank { item.optString("display_desc") }
                    .ifBlank { qualityLabel(quality) }
                byQuality.putIfAbsent(quality, label)
            }
        }
        // accept_quality is read only when support_formats yields nothing; its labels are paired
        // with accept_description by index.
        if (byQuality.isEmpty()) {
            val qualities = data.optJSONArray("accept_quality")
            val labels = data.optJSONArray("accept_description")
            if (qualities != null) {
                for (index in 0 until qualities.length()) {
                    val quality = qualities.optInt(index, -1)
                    if (quality <= 0) continue
                    val label = labels?.optString(index).orEmpty()
                        .ifBlank { qualityLabel(quality) }
                    byQuality.putIfAbsent(quality, label)
                }
            }
        }
        // Sorted from highest to lowest, for example 120, 80, 64.
        return byQuality.entries
            .sortedByDescending { it.key }
            .map { (quality, label) -> VideoQuality(qn = quality, label = label) }
    }

    /**
     * baseUrl is preferred and base_url is the fallback; blank values and the literal string
     * "null" are rejected.
     */
    private fun dashUrl(json: JSONObject): String? =
        (json.optString("baseUrl").takeIf { it.isNotBlank() } ?: json.optString("base_url"))
            .takeIf { it.isNotBlank() && it != "null" }
            ?.let(::httpsUrl)

    /**
     * The primary URL comes first, then backups under both key spellings; distinct drops repeats
     * and keeps the first occurrence.
     */
    private fun dashUrls(json: JSONObject): List<String> = buildList {
        dashUrl(json)?.let { add(it) }
        listOf("backupUrl", "backup_url").forEach { key ->
            val backups = json.optJSONArray(key) ?: return@forEach
            for (index in 0 until backups.length()) {
                val backup = backups.optString(index).takeIf { it.isNotBlank() && it != "null" }
                    ?.let(::httpsUrl)
                    ?.takeIf { it.isNotBlank() }
                    ?: continue
                add(backup)
            }
        }
    }.distinct()

    private fun dashPreferredUrl(json: JSONObject): String? {
        val urls = dashUrls(json)
        // Returns the first URL whose host lacks "mcdn", or the first URL if all of them have it;
        // no URLs gives null.
        return urls.firstOrNull { !isPcdn(it) } ?: urls.firstOrNull()
    }

    private fun isPcdn(url: String): Boolean {
        // The host is the text between "://" and the next "/"; a URL without "://" gives an empty
        // host and counts as not PCDN.
        val host = url.substringAfter("://", "").substringBefore('/')
        return host.contains("mcdn", ignoreCase = true)
    }

    /**
     * 抓取“页面流”（durl）直链作为预览播放地址（单文件有声，可内嵌播放）。
     * 失败返回空串。
     */
    private suspend fun mergedPreviewUrl(bvid: String, cid: Long, cookie: String): String {
        // Always requests qn=80 in html5 mode; any failure returns an empty string.
        val json = runCatching {
            VideoHttp.getJson(
                "$PLAY_URL?bvid=$bvid&cid=$cid&qn=80&fnval=1&fnver=0&fourk=1" +
                    "&platform=html5&high_quality=1",
                apiHeaders(cookie),
                "B站取预览直链",
            )
        }.getOrNull() ?: return ""
        val data = json.optJSONObject("data") ?: return ""
        // If durl or its url is missing, this yields an empty string.
        return httpsUrl(data.optJSONArray("durl")?.optJSONObject(0)?.optString("url") ?: "")
    }

    /**
     * Codes 6 and 7 both map to 240P; other positive codes become "画质 N", and zero or negative
     * codes give "".
     */
    private fun qualityLabel(qn: Int): String = when (qn) {
        120 -> "4K"
        116 -> "1080P60"
        112 -> "1080P+"
        80 -> "1080P"
        74 -> "720P60"
        64 -> "720P"
        32 -> "480P"
        16 -> "360P"
        else -> if (qn == 6 || qn == 7) "240P" else if (qn > 0) "画质 $qn" else ""
    }

    private fun httpsUrl(url: String): String = when {
        url.isBlank() -> ""
        url.startsWith("//") -> "https:$url"
        else -> url
    }

    /**
     * The title is sanitised before it is cut to 80 characters, and the fallback applies only when
     * the result is blank.
     */
    private fun fileNameBase(title: String, fallback: String): String =
        DownloadPathPolicy.sanitizeName(title).take(80).ifBlank { fallback }
}
