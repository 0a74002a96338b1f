/*
 * Turns a shared note link into a VideoParseResult by fetching the note's web page, pulling the
 * inline `window.__INITIAL_STATE__` JSON and building media entries from it. `parse` tries the
 * desktop explore page first and the mobile discovery page second. If the first attempt fails with
 * UNSUPPORTED (the login-wall error), that error is rethrown without trying the second page. Both
 * pages go through `fetchPage`, which checks the HTTP result and login-wall redirects, and
 * `parseInitialState`, which repairs and parses the JSON. The two builders then either take one
 * video stream in `streamOrder` or resolve every image concurrently, checking each derived CDN
 * address with a HEAD probe. `safeCall` turns failures into `Result` values but always lets
 * coroutine cancellation propagate.
 */
package com.eldeza.app.data.network.video

import com.eldeza.app.data.download.DownloadPathPolicy
import com.eldeza.app.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * 小红书笔记解析器——支持图文笔记和视频笔记。
 *
 * 数据来自页面内联的 window.__INITIAL_STATE__，按序尝试两条路径：
 * - 首选 `GET https://www.xiaohongshu.com/explore/{id}`（PC 桌面端）：
 *   笔记在 `note.noteDetailMap.{id}.note`，图片在 `imageList[]`，视频走 `video.media.stream`
 * - 备选 `GET https://www.xiaohongshu.com/discovery/item/{id}`（移动端分享页）：
 *   笔记在 `noteData.data.noteData`，封面可取 `noteData.normalNotePreloadData.imagesList[].urlSizeLarge`
 *
 * 视频按 [streamOrder] 取第一档可用直链，只选一档。
 *
 * 图片按 [watermarkFreeOrRaw] 推导去水印原图地址，[probeMissing] 探测到原图缺失（HTTP 404/410）时
 * 该图降级到平台地址，并在结果 message 中说明。
 */
object XhsParser : VideoParser {

    override val platform = VideoPlatform.XHS

    /**
     * Returns null for a blank cookie, for any request failure (which is logged) and for a
     * redirect to the login wall. It returns an empty string when the probe page loads without a
     * login-wall marker in its final URL.
     */
    override suspend fun validateCookie(cookie: String): String? {
        if (cookie.isBlank()) return null
        return safeCall {
            val page = VideoHttp.request(
                EXPLORE_PROBE_URL,
                headers = desktopPageHeaders(cookie),
            )
            VideoHttp.requireSuccess(page, "小红书登录态")
            if (LOGIN_WALL_MARKERS.any { it in page.finalUrl }) null else ""
        }.getOrElse { e ->
            Log.w(TAG, "小红书登录态探测失败（按未登录处理）：${e.message}")
            null
        }
    }

    /**
     * Returns the first successful result. An UNSUPPORTED failure on the explore page skips the
     * discovery page entirely.
     */
    override suspend fun parse(link: DetectedVideoLink, cookie: String): VideoParseResult {
        // 先走 explore 页；被登录墙拦下时直接抛出，其他失败再试移动端分享页
        val primary = safeCall { parseExplorePage(link, cookie) }
        primary.getOrNull()?.let { return it }
        if (primary.exceptionOrNull()
                .let { it is VideoParseException && it.kind == VideoParseErrorKind.UNSUPPORTED }
        ) {
            return primary.getOrThrow()
        }
        val fallback = safeCall { parseDiscoveryPage(link, cookie) }
        // When both paths throw VideoParseException, the discovery page's exception wins. The
        // explore page's exception is used only when the discovery failure is untyped.
        if (fallback.isSuccess) return fallback.getOrThrow()
        // 两条路径都失败：优先抛出带类型的解析异常，否则按 UNKNOWN 包装
        (fallback.exceptionOrNull() as? VideoParseException)?.let { throw it }
        (primary.exceptionOrNull() as? VideoParseException)?.let { throw it }
        // Reached only when neither failure is a VideoParseException. The cause is the discovery
        // page's exception, or the explore page's if the discovery page has none.
        throw VideoParseException(
            VideoParseErrorKind.UNKNOWN,
            "小红书解析失败",
            fallback.exceptionOrNull() ?: primary.exceptionOrNull(),
        )
    }

    // ---- 首选：explore 接口 ----

    private suspend fun parseExplorePage(
        link: DetectedVideoLink, cookie: String,
    ): VideoParseResult {
        // 带上分享链接原有的查询串
        val target = "$XHS_HOME/explore/${link.id}${queryString(link)}"
        // May throw UNSUPPORTED on a login-wall redirect. `parse` treats that error as final.
        val html = fetchPage(target, desktopPageHeaders(cookie))
        val initialState = parseInitialState(html)
        // The note is keyed by `link.id` under `noteDetailMap`. If any level of that path is
        // missing, the result is NOT_FOUND.
        val note = initialState.optJSONObject("note")
            ?.optJSONObject("noteDetailMap")
            ?.optJSONObject(link.id)
            ?.optJSONObject("note")
            ?: throw VideoParseException(VideoParseErrorKind.NOT_FOUND, "小红书页面里没有该笔记数据")
        return buildFromExplore(note, link, cookie)
    }

    // ---- 备选：移动端分享页 ----

    private suspend fun parseDiscoveryPage(
        link: DetectedVideoLink, cookie: String,
    ): VideoParseResult {
        // Uses the same host as XHS_HOME, and appends the same original query string as the
        // explore request.
        val target = "https://www.xiaohongshu.com/discovery/item/${link.id}${queryString(link)}"
        val html = fetchPage(target, mobilePageHeaders(cookie))
        val initialState = parseInitialState(html)
        return buildFromDiscovery(initialState, link, cookie)
    }

    // ---- 公共：取页面 + 识别登录墙 + 取内联状态 ----

    private suspend fun fetchPage(url: String, headers: Map<String, String>): String {
        // `requireSuccess` runs first, so HTTP errors surface before the login-wall check.
        val response = VideoHttp.request(url, headers = headers)
        VideoHttp.requireSuccess(response, "小红书笔记")
        // 被重定向到登录墙时明确提示先登录
        if (LOGIN_WALL_MARKERS.any { it in response.finalUrl }) {
            throw VideoParseException(
                VideoParseErrorKind.UNSUPPORTED,
                "小红书要求登录后才能查看笔记内容，请先到「账号」页登录小红书",
            )
        }
        return response.body
    }

    private fun parseInitialState(html: String): JSONObject {
        val raw = VideoHttp.extractInlineJson(html, "window.__INITIAL_STATE__")
            ?: throw VideoParseException(
                VideoParseErrorKind.UNKNOWN,
                "小红书页面里没有笔记数据（可能被风控拦截或页面改版）",
            )
        // 页面内联 JS 允许 undefined，JSON 解析前把字符串之外的 undefined 替换为 null
        return runCatching {
            // The regex alternation matches whole quoted strings first, so an `undefined` inside
            // quotes is returned unchanged. For example, `{"a":undefined,"b":"undefined"}` becomes
            // `{"a":null,"b":"undefined"}`.
            JSONObject(UNDEFINED_TOKEN.replace(raw) { if (it.value == "undefined") "null" else it.value })
        }
            .getOrElse { e ->
                throw VideoParseException(VideoParseErrorKind.UNKNOWN, "小红书页面数据解析失败", e)
            }
    }

    /** 分享链接的查询串（带 `?`），没有时为空串 */
    private fun queryString(link: DetectedVideoLink): String =
        link.url.substringAfter('?', "").takeIf { it.isNotBlank() }?.let { "?$it" }.orEmpty()

    // ---- 请求头（区分桌面端 / 移动端两种页面） ----

    private fun desktopPageHeaders(cookie: String): Map<String, String> = buildMap {
        // Header set for the explore page and for cookie validation.
        put("User-Agent", DESKTOP_UA)
        put("accept", ACCEPT)
        put("Referer", REFERER)
        // A blank cookie sends no Cookie header at all, so the request is anonymous.
        if (cookie.isNotBlank()) put("Cookie", cookie)
    }

    private fun mobilePageHeaders(cookie: String): Map<String, String> = buildMap {
        put("User-Agent", MOBILE_UA)
        put("accept", ACCEPT)
        put("Referer", REFERER)
        // Used only for the discovery page. It adds the origin, XHR and sec-fetch headers on top
        // of the mobile User-Agent.
        put("origin", XHS_HOME)
        put("x-requested-with", "XMLHttpRequest")
        put("sec-fetch-site", "same-origin")
        put("sec-fetch-mode", "cors")
        put("sec-fetch-dest", "empty")
        if (cookie.isNotBlank()) put("Cookie", cookie)
    }

    /**
     * Attached to every returned VideoMedia and used for the HEAD probes. It sends no `accept`
     * header.
     */
    private fun mediaHeaders(cookie: String): Map<String, String> = buildMap {
        put("User-Agent", DESKTOP_UA)
        put("Referer", REFERER)
        if (cookie.isNotBlank()) put("Cookie", cookie)
    }

    private fun buildTitle(raw: String, link: DetectedVideoLink): String {
        // Sanitizes the raw title and keeps its first 80 characters. A blank result falls back to
        // the platform display name, an underscore and the note id.
        return DownloadPathPolicy.sanitizeName(raw).take(80).ifBlank { "${platform.displayName}_${link.id}" }
    }

    /**
     * Inline, so the block may call suspend functions. CancellationException is rethrown first, so
     * cancellation never becomes a failed Result.
     */
    private inline fun <T> safeCall(block: () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    // ---- explore 数据 ----

    private suspend fun buildFromExplore(
        note: JSONObject, link: DetectedVideoLink, cookie: String,
    ): VideoParseResult {
        val headers = mediaHeaders(cookie)
        val title = buildTitle(note.optNonBlankString("title"), link)
        // Each image takes `urlDefault`, falling back to `url`. Entries with neither are dropped.
        val rawImages = collectImageUrls(note.optJSONArray("imageList")) { imageUrl(it) }

        val media = mutableListOf<VideoMedia>()
        var description = ""
        var noticeMessage = ""
        // A usable video stream takes precedence. In that case the images serve only as the cover
        // source.
        val chosen = pickVideoStream(note)
        if (chosen != null) {
            val coverRaw = rawImages.firstOrNull().orEmpty()
            // The cover address is derived but never probed, unlike the image media.
            description = watermarkFreeOrRaw(coverRaw)
            media += VideoMedia(
                url = chosen.url,
                kind = VideoMediaKind.VIDEO,
                fileName = "$title.mp4",
                quality = chosen.quality,
                headers = headers,
            )
        } else {
            // 有 video 字段却没取到直链时不能当图片笔记处理
            if (hasVideo(note)) {
                throw VideoParseException(
                    VideoParseErrorKind.UNKNOWN,
                    "小红书视频笔记没有取到视频直链（笔记里有 video 字段，但 media.stream 里没有可用地址）",
                )
            }
            // 图片笔记：去水印地址不可用时对应图降级到平台地址
            val resolved = resolveImages(rawImages, headers)
            // File names are 1-based, so three images give `title_1.jpg` to `title_3.jpg`.
            resolved.urls.forEachIndexed { index, url ->
                media += VideoMedia(
                    url = url,
                    kind = VideoMediaKind.IMAGE,
                    fileName = "${title}_${index + 1}.jpg",
                    quality = "原图",
                    headers = headers,
                )
            }
            noticeMessage = resolved.notice
        }
        // The explore page stores the author name under `nickname`, in lower case.
        val user = note.optJSONObject("user")
        return VideoParseResult(
            platform = platform,
            title = title,
            author = user?.optNonBlankString("nickname").orEmpty(),
            avatar = user?.optNonBlankString("avatar").orEmpty(),
            cover = description,
            text = note.optNonBlankString("desc"),
            timestampSeconds = note.optLong("time", 0L) / 1000,
            url = link.url,
            medias = media,
            notice = noticeMessage,
        )
    }

    // ---- discovery（移动端分享页）数据 ----

    private suspend fun buildFromDiscovery(
        initialState: JSONObject, link: DetectedVideoLink, cookie: String,
    ): VideoParseResult {
        // A missing `noteData` object is reported as an expired or deleted share link.
        val noteData = initialState.optJSONObject("noteData")
            ?: throw VideoParseException(VideoParseErrorKind.NOT_FOUND, "小红书分享链接失效或内容已删除")
        val note = noteData.optJSONObject("data")
            ?.optJSONObject("noteData")
            ?: throw VideoParseException(VideoParseErrorKind.NOT_FOUND, "小红书页面里没有笔记数据（内容可能已删除）")
        val headers = mediaHeaders(cookie)
        val title = buildTitle(note.optNonBlankString("title"), link)
        // 视频封面优先取预加载大图 urlSizeLarge，没有时回退到 imageList
        val previewImages = collectImageUrls(
            noteData.optJSONObject("normalNotePreloadData")?.optJSONArray("imagesList"),
        ) { image -> image.optNonBlankString("urlSizeLarge").ifBlank { image.optNonBlankString("url") } }
        // Same extraction as the explore path, using `urlDefault` then `url`.
        val styleImages = collectImageUrls(note.optJSONArray("imageList")) { imageUrl(it) }

        val media = mutableListOf<VideoMedia>()
        var description = ""
        var noticeMessage = ""
        val chosen = pickVideoStream(note)
        if (chosen != null) {
            // Preview images are used when present. Otherwise the cover falls back to the first
            // style image, and to an empty string when both lists are empty.
            val coverRaw = previewImages.ifEmpty { styleImages }.firstOrNull().orEmpty()
            description = watermarkFreeOrRaw(coverRaw)
            media += VideoMedia(
                url = chosen.url,
                kind = VideoMediaKind.VIDEO,
                fileName = "$title.mp4",
                quality = chosen.quality,
                headers = headers,
            )
        } else {
            // 有 video 字段却没取到直链时不能当图片笔记处理
            if (hasVideo(note)) {
                throw VideoParseException(
                    VideoParseErrorKind.UNKNOWN,
                    "小红书视频笔记没有取到视频直链（笔记里有 video 字段，但 media.stream 里没有可用地址）",
                )
            }
            // 图片笔记：去水印地址不可用时对应图降级到平台地址
            val resolved = resolveImages(styleImages, headers)
            resolved.urls.forEachIndexed { index, url ->
                media += VideoMedia(
                    url = url,
                    kind = VideoMediaKind.IMAGE,
                    fileName = "${title}_${index + 1}.jpg",
                    quality = "原图",
                    headers = headers,
                )
            }
            noticeMessage = resolved.notice
        }
        val user = note.optJSONObject("user")
        return VideoParseResult(
            platform = platform,
            title = title,
            author = user?.optNonBlankString("nickName").orEmpty(),
            avatar = user?.optNonBlankString("avatar").orEmpty(),
            cover = description,
            text = note.optNonBlankString("desc"),
            timestampSeconds = note.optLong("time", 0L) / 1000,
            url = link.url,
            medias = media,
            notice = noticeMessage,
        )
    }

    // ---- 共用 ----

    /** 选中的视频流：直链与画质名 */
    private data class VideoPick(val url: String, val quality: String)

    /** 视频流档位的尝试顺序（流键 to 画质名） */
    private val streamOrder = listOf(
        "h265" to "H.265",
        "h264" to "H.264",
        "av1" to "AV1",
        "h266" to "H.266",
    )

    /** 按 [streamOrder] 取第一档可用的视频直链 */
    private fun pickVideoStream(note: JSONObject): VideoPick? {
        /**
         * A missing video, media or stream object returns null, which the callers treat as an
         * image note unless `video` itself exists.
         */
        val stream = note.optJSONObject("video")
            ?.optJSONObject("media")
            ?.optJSONObject("stream") ?: return null
        /**
         * For each codec key, only element 0 is read, using `masterUrl` or else `master_url`. For
         * example, an empty h265 array and an h264 entry with a `masterUrl` give VideoPick(url,
         * "H.264").
         */
        return streamOrder.firstNotNullOfOrNull { (key, label) ->
            val urlInfo = stream.optJSONArray(key)?.optJSONObject(0) ?: return@firstNotNullOfOrNull null
            val url = urlInfo.optNonBlankString("masterUrl").ifBlank { urlInfo.optNonBlankString("master_url") }
            url.takeIf { it.isNotBlank() }?.let { VideoPick(url, label) }
        }
    }

    private fun hasVideo(note: JSONObject): Boolean = note.optJSONObject("video") != null

    private fun collectImageUrls(
        images: JSONArray?, urlOf: (JSONObject) -> String,
    ): List<String> {
        // Non-object entries and blank URLs are skipped. The result can therefore be shorter than
        // the JSON array, and file indices follow the kept entries.
        if (images == null) return emptyList()
        return (0 until images.length()).mapNotNull { index ->
            images.optJSONObject(index)?.let(urlOf)?.takeIf { it.isNotBlank() }
        }
    }

    private fun imageUrl(image: JSONObject): String =
        image.optNonBlankString("urlDefault").ifBlank { image.optNonBlankString("url") }

    /** 去水印原图解析结果：urls 与输入等长，fallbackCount 为降级到平台地址的张数 */
    private class ImageResolution(val urls: List<String>, val fallbackCount: Int) {
        /** 给用户的降级说明；没有降级时为空 */
        val notice: String
            get() = if (fallbackCount > 0) {
                "${fallbackCount} 张图片没有可用的去水印原图，已改用平台地址（可能带水印）"
            } else ""
    }

    private suspend fun resolveImages(
        rawItems: List<String>,
        headers: Map<String, String>,
    ): ImageResolution {
        // An empty list returns at once without opening a coroutine scope.
        if (rawItems.isEmpty()) return ImageResolution(emptyList(), 0)
        // All probes run concurrently, and `awaitAll` keeps results in input order. If any probe
        // throws cancellation, the whole scope is cancelled.
        val resolved = coroutineScope {
            rawItems.map { raw ->
                async {
                    val candidate = watermarkFreeOrRaw(raw)
                    when {
                        // An address that `watermarkFreeOrRaw` left unchanged is not probed and is
                        // not counted as a fallback.
                        candidate == raw -> raw to false
                        // A missing candidate reverts to the raw address and is flagged. Only
                        // flagged entries add to `fallbackCount`.
                        probeMissing(candidate, headers) -> raw to true
                        else -> candidate to false
                    }
                }
            }.awaitAll()
        }
        return ImageResolution(resolved.map { it.first }, resolved.count { it.second })
    }

    /**
     * Only a 404 or 410 status counts as missing. Any other status, or a non-cancellation
     * exception (which is logged), counts as available.
     */
    private suspend fun probeMissing(url: String, headers: Map<String, String>): Boolean {
        return try {
            // 只看状态码：源站明确报缺才算缺失
            VideoHttp.request(url, "HEAD", headers).status in MISSING_IMAGE_STATUS
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "小红书去水印原图探测失败（按可用处理）：${e.message}")
            false
        }
    }

    /**
     * 由平台图片地址推导去水印原图地址：去掉域名后的前两段路径和 `!` 之后的样式参数，
     * 剩下的图片 key 拼到 [XHS_IMAGE_CDN] 上；取不出 key 时原样返回。
     */
    private fun watermarkFreeOrRaw(url: String): String = when {
        url.isBlank() -> url
        else -> {
            val key = url.substringAfter("://", "").substringAfter('/', "")
                .split('/').drop(2).joinToString("/").substringBefore('!')
            // A URL without `://`, or with two or fewer path segments, gives a blank key and is
            // returned unchanged.
            if (key.isBlank()) url else "$XHS_IMAGE_CDN/$key"
        }
    }

    /**
     * Log tag shared by both warning messages in this parser.
     */
    private const val TAG = "YunX"

    /** HEAD 探测返回这些状态码时视为去水印原图不存在 */
    private val MISSING_IMAGE_STATUS = setOf(404, 410)

    /** 匹配带引号的字符串或独立的 undefined 标记 */
    private val UNDEFINED_TOKEN = Regex("\"[^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+\"|\\bundefined\\b")

    /**
     * Base for the explore URL and the mobile `origin` header.
     */
    private const val XHS_HOME = "https://www.xiaohongshu.com"

    /** 去水印原图所在的图片 CDN */
    private const val XHS_IMAGE_CDN = "https://sns-img-bd.xhscdn.com"

    /** 登录态探测用的页面 */
    private const val EXPLORE_PROBE_URL = "$XHS_HOME/explore"
    /**
     * Sent as the Referer on page, media and probe requests alike.
     */
    private const val REFERER = "https://www.xiaohongshu.com/"

    /**
     * Used for the explore page, cookie validation and all media requests.
     */
    private const val DESKTOP_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
    /**
     * Used only by `mobilePageHeaders`, for the discovery page.
     */
    private const val MOBILE_UA =
        "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1"
    /**
     * Sent on both page requests, but not on media downloads or probes.
     */
    private const val ACCEPT =
        "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7"

    /** 最终地址含这些片段即视为被重定向到登录墙 */
    private val LOGIN_WALL_MARKERS = listOf("/login", "website-login", "captcha")
}
