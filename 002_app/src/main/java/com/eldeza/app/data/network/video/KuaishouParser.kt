/*
 * Turns a detected share link into a VideoParseResult by resolving the link's redirect, fetching
 * the final page with mobile browser headers and reading the JSON embedded in that page. parse
 * drives the whole flow. resolvePageUrl yields the page address, findPhoto picks the work object,
 * and firstUrl and atlasImageUrls turn that object into media entries. One header map is built per
 * call and reused for the redirect, the page request and every returned media item.
 */
package com.eldeza.app.data.network.video

import com.eldeza.app.data.download.DownloadPathPolicy
import com.eldeza.app.util.Log
import com.eldeza.app.util.LogRedactor
import org.json.JSONArray
import org.json.JSONObject

/**
 * 快手作品解析：读取分享链接跳转后的作品页中嵌入的 `window.INIT_STATE` JSON。
 *
 *
 * 关键步骤：
 *   1. 标准化分享短链，跟随重定向得到最终地址，并把 `/fw/long-video/` 换成 `/fw/photo/`。
 *   2. 使用 iPhone Safari UA + Referer 请求该页面 HTML。
 *   3. 从页面中提取 `window.INIT_STATE`，再 `JSONObject` 取出作品数据。
 *   4. 按作品类型输出视频或图文资源。视频取 `mainMvUrls` 中第一个非空 `url`；图文的图片 `cdnList[0].cdn` 经
 *      `list[i]` 拼接为直链。
 *   5. 返回时间以 **秒** 为单位（`timestamp / 1000`）。
 */
object KuaishouParser : VideoParser {

    override val platform = VideoPlatform.KUAISHOU

    private const val TAG = "YunX"

    private const val DEFAULT_REFERER = "https://v.kuaishou.com/"

    private suspend fun resolvePageUrl(url: String, headers: Map<String, String>): String {
        // Anything already starting with "http" is kept as is, so both http and https inputs pass
        // through; only scheme-less input gets https prepended.
        val normalized = if (url.startsWith("http")) url else "https://$url"
        // 重定向失败或结果为空时退回标准化后的地址
        return VideoHttp.expandRedirect(normalized, headers)?.takeIf { it.isNotBlank() } ?: normalized
    }

    override suspend fun parse(link: DetectedVideoLink, cookie: String): VideoParseResult {
        val headers = buildMap {
            put("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1")
            put("Referer", DEFAULT_REFERER)
            // A blank cookie sends no Cookie header at all rather than an empty one.
            if (cookie.isNotBlank()) put("Cookie", cookie)
        }
        // The path rewrite runs on the post-redirect address, so it also applies when the share
        // link itself does not contain that path.
        val pageUrl = resolvePageUrl(link.url, headers).replace("/fw/long-video/", "/fw/photo/")
        val response = VideoHttp.request(pageUrl, headers = headers).also {
            VideoHttp.requireSuccess(it, "快手作品页")
        }
        val html = response.body
        val initStateJson = VideoHttp.extractInlineJson(html, "window.INIT_STATE")
        if (initStateJson == null) {
            Log.w(TAG, "快手未找到 window.INIT_STATE：url=${LogRedactor.url(pageUrl)} status=${response.status} bodyLen=${html.length}")
            throw VideoParseException(VideoParseErrorKind.UNKNOWN,
                "快手页面里没有 window.INIT_STATE（作品可能已删除或页面改版）")
        }
        val photo = findPhoto(initStateJson)
        val title = photo.jsonString("caption")
        val videoUrl = firstUrl(photo.optJSONArray("mainMvUrls"))
        val coverUrl = firstUrl(photo.optJSONArray("coverUrls")).orEmpty()
        val imageUrls = atlasImageUrls(photo.optJSONObject("ext_params")?.optJSONObject("atlas"))
        // A work can yield both a video and images; the video, if any, is always listed first.
        val media = buildList {
            videoUrl?.let {
                add(VideoMedia(it, VideoMediaKind.VIDEO, videoFileName(link.id, title), headers = headers))
            }
            imageUrls.forEachIndexed { index, url ->
                add(VideoMedia(url, VideoMediaKind.IMAGE, imageFileName(link.id, title, index + 1), headers = headers))
            }
        }
        return VideoParseResult(
            platform = platform,
            title = title,
            author = photo.jsonString("userName").replace("\u3164", "").trim(),
            avatar = photo.jsonString("headUrl"),
            cover = coverUrl,
            timestampSeconds = photo.optLong("timestamp") / 1000L,
            url = link.url,
            medias = media,
        )
    }

    private fun findPhoto(initJson: String): JSONObject {
        // Any parse error is rethrown with the original exception kept as the cause.
        val root = try { JSONObject(initJson) } catch (e: Exception) {
            throw VideoParseException(VideoParseErrorKind.UNKNOWN, "window.INIT_STATE 不是合法 JSON", e)
        }
        val keys = root.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Returns the first top-level entry, in keys() iteration order, whose object value
            // holds an object named photo.
            root.optJSONObject(key)?.optJSONObject("photo")?.let { return it }
        }
        throw VideoParseException(VideoParseErrorKind.UNKNOWN, "window.INIT_STATE 里没有作品数据")
    }

    private fun atlasImageUrls(atlas: JSONObject?): List<String> {
        if (atlas == null) return emptyList()
        // Only the first CDN host is used; if it is blank, no images are returned even when paths
        // exist.
        val host = atlas.optJSONArray("cdnList")?.optJSONObject(0)?.jsonString("cdn").orEmpty()
        val paths = atlas.optJSONArray("list") ?: return emptyList()
        if (host.isBlank()) return emptyList()
        return buildList {
            for (i in 0 until paths.length()) {
                // Blank or missing path entries are skipped, so the output can be shorter than the
                // list.
                paths.optString(i).takeIf { it.isNotBlank() }?.let { add("https://$host/$it") }
            }
        }
    }

    private fun firstUrl(nodes: JSONArray?): String? {
        if (nodes == null) return null
        for (i in 0 until nodes.length()) {
            // Non-object entries and entries with a blank or null url are skipped.
            val url = nodes.optJSONObject(i)?.jsonString("url").orEmpty()
            if (url.isNotBlank()) return url
        }
        return null
    }

    /**
     * A blank id falls back to the current time in base 36, computed separately for each file
     * name.
     */
    private fun fallbackName(id: String) = "kuaishou_${id.ifBlank { System.currentTimeMillis().toString(36) }}"
    private fun videoFileName(id: String, title: String) = "${safeTitle(title, fallbackName(id))}.mp4"
    private fun imageFileName(id: String, title: String, index: Int) = "${safeTitle(title, fallbackName(id))}_$index.jpg"
    private fun safeTitle(title: String, fallback: String) =
        DownloadPathPolicy.sanitizeName(title).take(80).ifBlank { fallback }
    // Android 的 JSONObject 在字段为 null 时 optString 可能返回 "null"，这里统一按空字符串处理。
    private fun JSONObject.jsonString(key: String) = if (isNull(key)) "" else optString(key, "")
}
