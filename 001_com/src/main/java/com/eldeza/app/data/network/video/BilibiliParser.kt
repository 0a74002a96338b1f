/*
 * Turns a detected Bilibili link into a download description. parse looks the video up by BV or av
 * id, fetches stream URLs, and wraps them with metadata through buildParseResult. With a non-blank
 * cookie, fetchDashStream is tried first and yields separate video and audio URLs, plus a preview
 * URL from fetchPreviewUrl. When it returns null, or there is no cookie, the single-file durl
 * request is used instead. No mutable state is kept, so calls need no particular order.
 */
package com.eldeza.app.data.network.video

import com.eldeza.app.data.download.DownloadPathPolicy
import org.json.JSONObject

/**
 * B 站解析。有 cookie 时优先走登录态 DASH 取流（qn=120），拿到视频+音频分轨直链；
 * 没有 cookie 或 DASH 取不到时回退单文件直链，两者都拿不到时抛 UNSUPPORTED。
 */
object BilibiliParser : VideoParser {

    override val platform: VideoPlatform = VideoPlatform.BILIBILI

    private const val VIEW_URL = "https://api.bilibili.com/x/web-interface/view"
    private const val PLAY_URL = "https://api.bilibili.com/x/player/playurl"
    private const val NAV_URL = "https://api.bilibili.com/x/web-interface/nav"

    /** DASH 视频编码 ID：7=AVC/H.264，优先选它。 */
    private const val CODEC_AVC = 7

    /** 校验 B 站 cookie 是否仍处于登录态：有效时返回用户名，否则返回 null。 */
    override suspend fun validateCookie(cookie: String): String? {
        // A blank cookie cannot be logged in, so the network call is skipped.
        if (cookie.isBlank()) return null
        // Request or JSON failures become null, so a failed check looks the same to callers as an
        // expired cookie.
        val nav = runCatching {
            VideoHttp.getJson(NAV_URL, buildHeaders(cookie), "B站登录态校验")
        }.getOrNull() ?: return null
        val data = nav.optJSONObject("data") ?: return null
        if (!data.optBoolean("isLogin")) return null
        return data.optString("uname")
    }

    override suspend fun parse(link: DetectedVideoLink, cookie: String): VideoParseResult {
        // Ids starting with BV (any case) are sent as bvid; otherwise the av prefix is stripped,
        // so av123 becomes aid=123.
        val viewUrl = if (link.id.startsWith("BV", ignoreCase = true)) {
            "$VIEW_URL?bvid=${link.id}"
        } else {
            "$VIEW_URL?aid=${link.id.removePrefix("av")}"
        }
        val viewJson = VideoHttp.getJson(viewUrl, buildHeaders(cookie), "B站视频信息")
        // A missing code reads as 0, so only an explicit non-zero code is reported as NOT_FOUND.
        if (viewJson.optInt("code") != 0) {
            throw VideoParseException(
                VideoParseErrorKind.NOT_FOUND,
                "B站视频信息接口返回 code=${viewJson.optInt("code")} msg=${viewJson.optString("message")}",
            )
        }
        val data = viewJson.optJSONObject("data")
            ?: throw VideoParseException(VideoParseErrorKind.UNKNOWN, "B站视频信息缺少 data 字段")
        val bvid = data.optString("bvid")
        // The first page's cid wins. Top-level cid is used only when pages or its first element is
        // absent, because a present page without cid yields 0 and then fails the check below.
        val cid = data.optJSONArray("pages")?.optJSONObject(0)?.optLong("cid")
            ?: data.optLong("cid")
        if (bvid.isBlank() || cid <= 0) {
            throw VideoParseException(VideoParseErrorKind.UNKNOWN, "B站视频信息缺少 bvid/cid")
        }
        // The title is sanitized, cut to 80 characters, and replaced by bilibili_<bvid> if nothing
        // remains; it is used only for file names, while the result metadata keeps the raw title.
        val title = resolveTitle(data.optString("title"), "bilibili_$bvid")

        // 有 cookie：优先走 DASH 取流（qn=120）。
        if (cookie.isNotBlank()) {
            // A null here (failed request, no dash block, or a track without a URL) falls through
            // to the single-file path instead of failing the parse.
            fetchDashStream(bvid, cid, cookie)?.let { dash ->
                val media = VideoMedia(
                    url = dash.videoUrl,
                    kind = VideoMediaKind.VIDEO,
                    fileName = "$title.mp4",
                    headers = buildCookieHeaders(cookie),
                    qualityLabel = qualityLabel(dash.quality),
                    audioUrl = dash.audioUrl,
                    audioHeaders = buildCookieHeaders(cookie),
                    previewUrl = fetchPreviewUrl(bvid, cid, cookie),
                )
                return buildParseResult(data, bvid, media)
            }
        }

        // 回退：单文件 durl 直链。
        val playJson = VideoHttp.getJson(
            "$PLAY_URL?bvid=$bvid&cid=$cid&qn=80&fnval=1&fnver=0&fourk=1&platform=html5&high_quality=1",
            buildHeaders(cookie),
            "B站取直链",
        )
        val playData = playJson.optJSONObject("data")
        val durl = playData?.optJSONArray("durl")
        // No durl entries means no single playable file, which is reported as UNSUPPORTED along
        // with the server's code and message.
        if (playData == null || durl == null || durl.length() == 0) {
            throw VideoParseException(
                VideoParseErrorKind.UNSUPPORTED,
                "B站既未返回单文件直链、也未返回可合轨的分轨流" +
                    "（code=${playJson.optInt("code")} msg=${playJson.optString("message")}）：" +
                    "该视频可能是番剧/付费内容",
            )
        }
        val first = durl.optJSONObject(0)
            ?: throw VideoParseException(VideoParseErrorKind.UNKNOWN, "B站 durl 为空")
        val directUrl = first.optString("url")
        if (directUrl.isBlank()) {
            // An entry without a url is reported as BLOCKED rather than UNKNOWN.
            throw VideoParseException(VideoParseErrorKind.BLOCKED, "B站直链为空（可能需要登录或已被风控）")
        }
        val headers = buildCookieHeaders(cookie)
        // Size falls back to -1 when the entry omits it, and the label reflects the quality the
        // server reports, not the qn requested.
        return buildParseResult(
            data = data,
            bvid = bvid,
            media = VideoMedia(
                url = normalizeUrl(directUrl),
                kind = VideoMediaKind.VIDEO,
                fileName = "$title.mp4",
                sizeBytes = first.optLong("size", -1L),
                headers = headers,
                qualityLabel = qualityLabel(playData.optInt("quality")),
            ),
        )
    }

    /**
     * Both stream paths share this builder, so the metadata is the same whichever source won;
     * missing owner fields become empty strings.
     */
    private fun buildParseResult(data: JSONObject, bvid: String, media: VideoMedia) =
        VideoParseResult(
            platform = platform,
            title = data.optString("title"),
            author = data.optJSONObject("owner")?.optString("name").orEmpty(),
            authorAvatarUrl = data.optJSONObject("owner")?.optString("face").orEmpty(),
            coverUrl = normalizeUrl(data.optString("pic")),
            desc = data.optString("desc"),
            pubTimeSec = data.optLong("pubdate"),
            originUrl = "https://www.bilibili.com/video/$bvid",
            media = listOf(media),
        )

    /**
     * quality holds the chosen video stream's id, which qualityLabel reads as a qn code.
     */
    private data class DashStream(val videoUrl: String, val audioUrl: String, val quality: Int)

    /**
     * 登录态 DASH 取流：返回分轨直链（视频+音频）。
     * 视频优先 AVC 编码、取 id 最大者；音频取 id 最大者。拿不到视频/音频任一轨返回 null。
     */
    private suspend fun fetchDashStream(bvid: String, cid: Long, cookie: String): DashStream? {
        val json = runCatching {
            VideoHttp.getJson(
                "$PLAY_URL?bvid=$bvid&cid=$cid&qn=120&fnval=4048&fnver=0&fourk=1",
                buildHeaders(cookie),
                "B站取 DASH 直链",
            )
        }.getOrNull() ?: return null
        val dash = json.optJSONObject("data")?.optJSONObject("dash") ?: return null
        val videos = dash.optJSONArray("video") ?: return null
        val audios = dash.optJSONArray("audio") ?: return null

        val viObjs = (0 until videos.length()).mapNotNull { videos.optJSONObject(it) }
        // AVC streams are preferred, and every stream is considered only if none exist. The
        // highest id wins, e.g. AVC ids 64 and 80 give 80 even when a non-AVC stream has 120.
        val videoStream = viObjs.filter { it.optInt("codecid") == CODEC_AVC }
            .ifEmpty { (0 until videos.length()).mapNotNull { videos.optJSONObject(it) } }
            .maxByOrNull { it.optInt("id") } ?: return null
        val auObjs = (0 until audios.length()).mapNotNull { audios.optJSONObject(it) }
        // Audio takes the highest id with no codec filter.
        val audioStream = auObjs.maxByOrNull { it.optInt("id") } ?: return null

        val videoUrl = pickStreamUrl(videoStream) ?: return null
        val audioUrl = pickStreamUrl(audioStream) ?: return null
        return DashStream(videoUrl, audioUrl, videoStream.optInt("id"))
    }

    private fun pickStreamUrl(stream: JSONObject): String? {
        // Both baseUrl and base_url keys are accepted, and the literal text null counts as
        // missing.
        val url = stream.optString("baseUrl").ifBlank { stream.optString("base_url") }
        return url.takeIf { it.isNotBlank() && it != "null" }?.let(::normalizeUrl)
    }

    /** 预览用单文件直链；请求失败时返回空串。 */
    private suspend fun fetchPreviewUrl(bvid: String, cid: Long, cookie: String): String {
        // This is the same request as the single-file fallback; a failure or a missing URL both
        // end as an empty string.
        val json = runCatching {
            VideoHttp.getJson(
                "$PLAY_URL?bvid=$bvid&cid=$cid&qn=80&fnval=1&fnver=0&fourk=1&platform=html5&high_quality=1",
                buildHeaders(cookie),
                "B站取预览直链",
            )
        }.getOrNull() ?: return ""
        val url = json.optJSONObject("data")?.optJSONArray("durl")?.optJSONObject(0)?.optString("url").orEmpty()
        return normalizeUrl(url)
    }

    /**
     * Unknown positive codes show as 画质 plus the number (125 gives 画质 125), and zero or negative
     * codes give an empty label.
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
        6, 7 -> "240P"
        else -> if (qn > 0) "画质 $qn" else ""
    }

    private fun buildHeaders(cookie: String): Map<String, String> = buildMap {
        put(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
        )
        put("Referer", "https://www.bilibili.com/")
        // The Cookie header is added only when non-blank, so anonymous requests carry just
        // User-Agent and Referer.
        if (cookie.isNotBlank()) put("Cookie", cookie)
    }

    /** 媒体下载用的请求头。 */
    private fun buildCookieHeaders(cookie: String): Map<String, String> = buildMap {
        // Builds the same entries as buildHeaders and is attached to each VideoMedia, for both
        // tracks on the DASH path, so downloads send the cookie too.
        put(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
        )
        put("Referer", "https://www.bilibili.com/")
        if (cookie.isNotBlank()) put("Cookie", cookie)
    }

    private fun normalizeUrl(url: String): String = when {
        url.isBlank() -> ""
        // Protocol-relative URLs such as //host/path gain https:.
        url.startsWith("//") -> "https:$url"
        else -> url
    }

    /**
     * sanitizeName runs before the 80-character cut, so the limit applies to the cleaned name.
     */
    private fun resolveTitle(title: String, fallback: String): String =
        DownloadPathPolicy.sanitizeName(title).take(80).ifBlank { fallback }
}
