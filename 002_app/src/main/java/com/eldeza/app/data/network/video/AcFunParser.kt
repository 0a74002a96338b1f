/*
 * Turns an AcFun video link into a VideoParseResult. It fetches the video page with an ajax-pipe
 * query and pulls the inline window.videoInfo JSON out of the HTML. Title, author, cover,
 * description and create time are read from that JSON. pickM3u8 digs the stream URL out of
 * currentVideoInfo.ksPlayJson, and the result holds one HLS video media whose headers repeat the
 * page's User-Agent, Referer and any cookie. Missing videoInfo is reported as NOT_FOUND, while
 * unparseable JSON or no stream URL is reported as UNKNOWN.
 */
package com.eldeza.app.data.network.video

import com.eldeza.app.data.download.DownloadPathPolicy
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

object AcFunParser : VideoParser {
    override val platform = VideoPlatform.ACFUN
    private const val REFERER = "https://www.acfun.cn/"

    override suspend fun parse(link: DetectedVideoLink, cookie: String): VideoParseResult {
        val pageUrl = "https://www.acfun.cn/v/ac${link.id}?quickViewId=videoInfo_new&ajaxpipe=1"
        val headers = buildMap {
            put(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
            )
            put("Referer", REFERER)
            // A blank cookie adds no Cookie header at all, rather than an empty one.
            if (cookie.isNotBlank()) put("Cookie", cookie)
        }
        val html = VideoHttp.getText(pageUrl, headers, "AcFun 视频")
        val raw = VideoHttp.extractInlineJson(html, "window.videoInfo")
            ?: throw VideoParseException(VideoParseErrorKind.NOT_FOUND, "AcFun 视频信息解析失败（页面里没有 videoInfo，可能已删除）")
        // Each backslash-backslash-quote sequence is first reduced to backslash-quote before the
        // text goes to VideoHttp.unescapeQuotes, so the page's doubly escaped quotes end up as
        // text JSONObject can read.
        val jsonText = VideoHttp.unescapeQuotes(raw.replace("\\\\\"", "\\\""))
        val info = runCatching { JSONObject(jsonText) }.getOrElse { error ->
            throw VideoParseException(VideoParseErrorKind.UNKNOWN, "AcFun 视频信息解析失败", error)
        }
        val title = info.str("title")
        val desc = info.str("description")
        val m3u8Url = pickM3u8(info)
            ?: throw VideoParseException(VideoParseErrorKind.UNKNOWN, "AcFun 未取到视频流地址")
        return VideoParseResult(
            platform = platform,
            title = title,
            author = info.optJSONObject("user")?.str("name").orEmpty(),
            cover = info.str("coverUrl"),
            text = desc,
            timestampSeconds = parseCreateTime(info.str("createTime")),
            url = link.url,
            medias = listOf(
                VideoMedia(
                    url = m3u8Url,
                    kind = VideoMediaKind.VIDEO,
                    fileName = "${fileBase(title, link)}.mp4",
                    isHls = true,
                    headers = mediaHeaders(cookie),
                    quality = "720P",
                )
            ),
        )
    }

    private fun pickM3u8(info: JSONObject): String? {
        // ksPlayJson may be a nested object or a JSON string, so the object form is tried first,
        // and a string that fails to parse ends the search with null.
        val current = info.optJSONObject("currentVideoInfo") ?: return null
        val playJson = current.optJSONObject("ksPlayJson")
            ?: current.str("ksPlayJson").let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return null
        // Only the first adaptation set is read, and its representations are collected in order,
        // dropping entries without a non-blank url.
        val reps = playJson.optJSONArray("adaptationSet")
            ?.optJSONObject(0)
            ?.optJSONArray("representation")
            ?: return null
        val urls = (0 until reps.length()).mapNotNull { index ->
            reps.optJSONObject(index)?.str("url")?.takeIf { it.isNotBlank() }
        }
        // Index 3 is the fourth usable URL; with fewer than four the first is used, so three URLs
        // return urls[0] and an empty list returns null.
        return urls.getOrNull(3) ?: urls.firstOrNull()
    }

    private fun parseCreateTime(raw: String): Long {
        if (raw.isBlank()) return 0L
        // Pure digit strings are epoch values: anything above 1_000_000_000_000 is taken as
        // milliseconds, so 1700000000000 becomes 1700000000, while 1700000000 stays as seconds;
        // digits that overflow Long give 0.
        if (raw.all { it.isDigit() }) {
            val value = raw.toLongOrNull() ?: return 0L
            return if (value > 1_000_000_000_000L) value / 1000L else value
        }
        // Any other text is parsed as yyyy-MM-dd in the JVM default time zone, and a parse failure
        // gives 0.
        val millis = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(raw)?.time }.getOrNull()
        return millis?.div(1000L) ?: 0L
    }

    private fun mediaHeaders(cookie: String): Map<String, String> = buildMap {
        put(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
        )
        put("Referer", REFERER)
        if (cookie.isNotBlank()) put("Cookie", cookie)
    }

    private fun fileBase(title: String, link: DetectedVideoLink): String {
        // The title is sanitized and cut to 80 characters; if that leaves nothing, the name falls
        // back to the platform display name plus the link id, for example displayName_12345 for id
        // 12345.
        val safe = DownloadPathPolicy.sanitizeName(title).take(80)
        return safe.ifBlank { "${platform.displayName}_${link.id}" }
    }
}

/**
 * optString returns an empty string for missing keys and the literal "null" for JSON null; both of
 * these, and blank values, come back as an empty string.
 */
private fun JSONObject.str(key: String): String =
    optString(key).takeIf { it.isNotBlank() && it != "null" }.orEmpty()
