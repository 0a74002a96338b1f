/*
 * Turns a detected AcFun link into a single-video parse result. parse fetches the video page,
 * pulls out the inline window.videoInfo JSON and unescapes it, then reads the title, description,
 * author, cover and create time from it. extractVideoUrl picks one stream URL out of ksPlayJson.
 * The page request and the returned media both use headers built from the same cookie, so the HLS
 * download sends the same User-Agent, Referer and Cookie. Failures are raised as
 * VideoParseException, with NOT_FOUND when the inline JSON is absent and UNKNOWN otherwise.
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
        val html = VideoHttp.getText(pageUrl, buildRequestHeaders(cookie), "AcFun 视频")
        val inlineJson = VideoHttp.extractInlineJson(html, "window.videoInfo")
            ?: throw VideoParseException(VideoParseErrorKind.NOT_FOUND, "AcFun 视频信息解析失败（页面里没有 videoInfo，可能已删除）")

        // Turns each doubly escaped quote (backslash, backslash, quote) into a singly escaped one
        // before unescapeQuotes runs.
        val unescapedJson = VideoHttp.unescapeQuotes(inlineJson.replace("\\\\\"", "\\\""))
        val json = try {
            JSONObject(unescapedJson)
        } catch (e: Throwable) {
            throw VideoParseException(VideoParseErrorKind.UNKNOWN, "AcFun 视频信息解析失败", e)
        }

        val title = json.optNonBlankString("title")
        val description = json.optNonBlankString("description")
        // Only the stream URL is required; a missing title or description just becomes an empty
        // string.
        val videoUrl = extractVideoUrl(json)
            ?: throw VideoParseException(VideoParseErrorKind.UNKNOWN, "AcFun 未取到视频流地址")
        // The author falls back to empty when either the user object or its name is missing.
        val author = json.optJSONObject("user")?.optNonBlankString("name").orEmpty()

        return VideoParseResult(
            platform = platform,
            title = title,
            author = author,
            cover = json.optNonBlankString("coverUrl"),
            text = description,
            timestampSeconds = parseCreateTime(json.optNonBlankString("createTime")),
            url = link.url,
            medias = listOf(
                VideoMedia(
                    url = videoUrl,
                    kind = VideoMediaKind.VIDEO,
                    fileName = "${buildFileBaseName(title, link)}.mp4",
                    isHls = true,
                    headers = buildRequestHeaders(cookie),
                    quality = "720P"
                )
            )
        )
    }

    private fun extractVideoUrl(json: JSONObject): String? {
        val currentVideoInfo = json.optJSONObject("currentVideoInfo") ?: return null
        // ksPlayJson may be an embedded object or a JSON string
        val ksPlayJson = currentVideoInfo.optJSONObject("ksPlayJson")
            ?: runCatching { JSONObject(currentVideoInfo.optNonBlankString("ksPlayJson")) }.getOrNull()
            ?: return null
        // Only the first adaptationSet entry is read; any later ones are ignored.
        val adaptationSet = ksPlayJson.optJSONArray("adaptationSet") ?: return null
        val representationList = adaptationSet
            .optJSONObject(0)
            ?.optJSONArray("representation")
            ?: return null

        // Keeps the non-blank url values in order and skips entries that are not objects. For
        // example, with two usable URLs index 3 is absent, so the first URL is returned.
        val urls = buildList {
            for (index in 0 until representationList.length()) {
                val item = representationList.optJSONObject(index) ?: continue
                item.optNonBlankString("url")
                    .takeIf { it.isNotBlank() }
                    ?.let(::add)
            }
        }
        // Prefer the fourth representation, otherwise the first one
        return urls.getOrNull(3) ?: urls.firstOrNull()
    }

    // Returns seconds; numeric values above 10^12 are treated as milliseconds
    private fun parseCreateTime(raw: String): Long {
        // For all-digit input, "1700000000000" exceeds 10^12 and becomes 1700000000, while
        // "1700000000" is kept as is. A number too large for a Long gives 0.
        if (raw.isBlank()) return 0L
        if (raw.all { it.isDigit() }) {
            return raw.toLongOrNull()?.let { if (it > 1000000000000L) it / 1000 else it } ?: 0L
        }
        // Other text is read as a date at midnight in the default time zone. Any trailing text
        // after the date is ignored, and an unparseable value gives 0.
        return runCatching {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(raw)?.time
        }.getOrNull()?.div(1000) ?: 0L
    }

    private fun buildRequestHeaders(cookie: String): Map<String, String> = buildMap {
        put(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
        )
        put("Referer", REFERER)
        // The Cookie header is sent only when a cookie is supplied.
        if (cookie.isNotBlank()) put("Cookie", cookie)
    }

    private fun buildFileBaseName(title: String, link: DetectedVideoLink): String {
        // The sanitized title is cut to 80 characters. If it is blank, the name becomes
        // displayName_id, for example ending in "_123" for id 123.
        return DownloadPathPolicy.sanitizeName(title).take(80).ifBlank { "${platform.displayName}_${link.id}" }
    }
}
