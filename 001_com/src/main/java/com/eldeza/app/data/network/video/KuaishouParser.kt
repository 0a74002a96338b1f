/*
 * Turns a Kuaishou share link into a VideoParseResult by expanding the short link, rewriting
 * long-video landing paths to the photo page, fetching the HTML and reading its inline
 * window.INIT_STATE JSON. The work's "photo" object supplies the caption, author, avatar, cover,
 * timestamp, first video URL and atlas images. Each media entry carries the same request headers,
 * so downloads go out with the same User-Agent, Referer and cookie. File names come from the
 * sanitized caption, or an id-based name when the caption is blank.
 */
package com.eldeza.app.data.network.video

import com.eldeza.app.data.download.DownloadPathPolicy
import com.eldeza.app.util.Log
import com.eldeza.app.util.LogRedactor
import org.json.JSONArray
import org.json.JSONObject

/**
 * 快手：作品页取 `window.INIT_STATE` JSON，`photo.caption/headUrl/mainMvUrls/coverUrls`，
 *   图集从 `ext_params.atlas` 拼图片。视频跟随跳转会落到长视频页，需整理成 /fw/photo/。
 */
object KuaishouParser : VideoParser {

    override val platform: VideoPlatform = VideoPlatform.KUAISHOU

    private const val TAG = "YunX"

    private const val DEFAULT_REFERER = "https://v.kuaishou.com/"

    /** 把短链重定向展开成最终落地 URL（无法展开就返回补全协议后的原地址）。 */
    private suspend fun resolvePageUrl(raw: String, headers: Map<String, String>): String {
        val withScheme = if (raw.startsWith("http")) raw else "https://$raw"
        val expanded = VideoHttp.expandRedirect(withScheme, headers)
        return expanded?.takeIf { it.isNotBlank() } ?: withScheme
    }

    override suspend fun parse(link: DetectedVideoLink, cookie: String): VideoParseResult {
        val headers = buildMap {
            put(
                "User-Agent",
                "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1",
            )
            put("Referer", DEFAULT_REFERER)
            // A blank cookie adds no Cookie header at all.
            if (cookie.isNotBlank()) put("Cookie", cookie)
        }

        // The path rewrite runs after redirects are expanded, because only the final landing URL
        // can contain "/fw/long-video/".
        val landing = resolvePageUrl(link.url, headers)
            .replace("/fw/long-video/", "/fw/photo/")
        val response = VideoHttp.request(url = landing, headers = headers)
        VideoHttp.requireSuccess(response, "快手作品页")

        val initJson = VideoHttp.extractInlineJson(
            html = response.body,
            key = "window.INIT_STATE",
        ) ?: run {
            // The URL is passed through LogRedactor before logging, and the status and body length
            // give context for the failure.
            Log.w(TAG, "快手未找到 window.INIT_STATE：url=${LogRedactor.url(landing)} status=${response.status} bodyLen=${response.body.length}")
            throw VideoParseException(
                VideoParseErrorKind.UNKNOWN,
                "快手页面里没有 window.INIT_STATE（作品可能已删除或页面改版）",
            )
        }
        val photo = findPhotoObject(initJson)

        val caption = photo.optStringOrEmpty("caption")
        // With no usable entry this is null and no VIDEO media is added, so an image-only work
        // yields only its atlas images.
        val videoUrl = firstValidUrl(photo.optJSONArray("mainMvUrls"))
        val cover = firstValidUrl(photo.optJSONArray("coverUrls")).orEmpty()
        val atlasImages = buildCdnUrls(photo.optJSONObject("ext_params")?.optJSONObject("atlas"))

        val media = buildList {
            if (videoUrl != null) {
                add(
                    VideoMedia(
                        url = videoUrl,
                        kind = VideoMediaKind.VIDEO,
                        fileName = buildVideoFileName(link.id, caption),
                        headers = headers,
                    ),
                )
            }
            // Image numbering starts at 1, so the first picture gets the suffix "_1.jpg".
            atlasImages.forEachIndexed { index, imgUrl ->
                add(
                    VideoMedia(
                        url = imgUrl,
                        kind = VideoMediaKind.IMAGE,
                        fileName = buildImageFileName(link.id, caption, index + 1),
                        headers = headers,
                    ),
                )
            }
        }
        // 去掉用户名里的韩文填充字符
        val author = photo.optStringOrEmpty("userName").replace("\u3164", "").trim()
        return VideoParseResult(
            platform = platform,
            title = caption,
            author = author,
            avatar = photo.optStringOrEmpty("headUrl"),
            cover = cover,
            timestampSeconds = photo.optLong("timestamp", 0L) / 1000,
            url = link.url,
            medias = media,
        )
    }

    private fun findPhotoObject(initJson: String): JSONObject {
        val root = try {
            JSONObject(initJson)
        } catch (e: Exception) {
            // Any parse error becomes a VideoParseException, and the original exception is kept as
            // the cause.
            throw VideoParseException(VideoParseErrorKind.UNKNOWN, "window.INIT_STATE 不是合法 JSON", e)
        }
        // The first top-level entry in the JSONObject's key order that holds a "photo" object
        // wins, and later ones are ignored.
        val keys = root.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            root.optJSONObject(key)?.optJSONObject("photo")?.let { return it }
        }
        throw VideoParseException(VideoParseErrorKind.UNKNOWN, "window.INIT_STATE 里没有作品数据")
    }

    /** 把快手 atlas（cdnList + list）拼成完整图片地址。 */
    private fun buildCdnUrls(atlas: JSONObject?): List<String> {
        atlas ?: return emptyList()
        // Only the first cdnList entry's host is used, and a missing host becomes "".
        val cdn = atlas.optJSONArray("cdnList")?.optJSONObject(0)?.optStringOrEmpty("cdn").orEmpty()
        val list = atlas.optJSONArray("list") ?: return emptyList()
        if (cdn.isBlank()) return emptyList()
        return (0 until list.length())
            .map { list.optString(it) }
            .filter { it.isNotBlank() }
            .map { "https://$cdn/$it" }
    }

    private fun firstValidUrl(array: JSONArray?): String? {
        array ?: return null
        (0 until array.length()).forEach { i ->
            array.optJSONObject(i)?.optStringOrEmpty("url")?.takeIf { it.isNotBlank() }?.let { return it }
        }
        // Entries that are not objects, or that have a blank or missing "url", are skipped.
        return null
    }

    /**
     * A null or blank id falls back to the current time in milliseconds written in base 36.
     */
    private fun buildFileId(rawId: String?): String =
        "kuaishou_" + (rawId?.takeIf { it.isNotBlank() } ?: System.currentTimeMillis().toString(36))

    private fun buildVideoFileName(rawId: String?, caption: String?): String =
        resolveBaseName(caption, buildFileId(rawId)) + ".mp4"

    private fun buildImageFileName(rawId: String?, caption: String?, index: Int): String =
        resolveBaseName(caption, buildFileId(rawId)) + "_" + index + ".jpg"

    private fun resolveBaseName(caption: String?, fallback: String): String {
        // The caption is sanitized first and then cut to 80 characters, and a blank result uses
        // the fallback.
        val cleaned = DownloadPathPolicy.sanitizeName(caption.orEmpty()).take(80)
        return cleaned.ifBlank { fallback }
    }

    private fun JSONObject.optStringOrEmpty(key: String): String =
        if (isNull(key)) "" else optString(key, "")
}
