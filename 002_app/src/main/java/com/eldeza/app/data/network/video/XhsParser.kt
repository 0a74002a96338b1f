/*
 * Turns a note link from the platform into a VideoParseResult by fetching the note's HTML page and
 * reading the window.__INITIAL_STATE__ JSON embedded in it. parse tries the desktop explore page
 * first and the mobile discovery page second. Each path fetches with fetchPage, converts the state
 * with extractInitialState, and then builds media from pickVideo for video notes or from
 * resolveImages for image notes. Image addresses are rewritten by watermarkFreeOrRaw and checked
 * concurrently with HEAD requests; a 404 or 410 sends an image back to its original address.
 * validateCookie uses the same login-wall markers as fetchPage, and coroutine cancellation is
 * rethrown wherever other failures are captured.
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
 * 小红书：读页面内嵌的 __INITIAL_STATE__。
 */
internal object XhsParser : VideoParser {
    override val platform = VideoPlatform.XHS

    /**
     * Returns null for a blank cookie, for a failed probe, or when the final address contains a
     * login or captcha marker. Otherwise it returns an empty string.
     */
    override suspend fun validateCookie(cookie: String): String? {
        if (cookie.isBlank()) return null
        // 用 explore 首页探测登录态：被重定向到登录页即判失效，探测本身失败一律返回 null。
        val response = tryOf {
            VideoHttp.request(EXPLORE_PROBE_URL, headers = exploreHeaders(cookie))
                .also { VideoHttp.requireSuccess(it, "小红书登录态") }
        }.getOrElse {
            Log.w(TAG, "小红书登录态探测失败（按未登录处理）：${it.message}")
            return null
        }
        val finalUrl = response.finalUrl
        return if (LOGIN_WALL_MARKERS.any { finalUrl.contains(it) }) null else ""
    }

    /**
     * Errors are ranked as follows. An UNSUPPORTED error from either page is rethrown at once.
     * Otherwise a VideoParseException from the discovery page wins over one from the explore page.
     * Any other throwable is wrapped as UNKNOWN, with the discovery cause preferred.
     */
    override suspend fun parse(link: DetectedVideoLink, cookie: String): VideoParseResult {
        // 先试 /explore/<id>，失败再回退 /discovery/item/<id>；要求登录（UNSUPPORTED）时不回退，
        // 两条路都走不通才抛错。
        val explore = tryOf { parseExplorePage(link, cookie) }
        explore.getOrNull()?.let { return it }
        val exploreError = explore.exceptionOrNull()
        // Throwing here keeps the login-required message from being replaced by whatever the
        // discovery page reports.
        if (exploreError is VideoParseException && exploreError.kind == VideoParseErrorKind.UNSUPPORTED) throw exploreError
        val discovery = tryOf { parseDiscoveryPage(link, cookie) }
        discovery.getOrNull()?.let { return it }
        val discoveryError = discovery.exceptionOrNull()
        if (discoveryError is VideoParseException && discoveryError.kind == VideoParseErrorKind.UNSUPPORTED) throw discoveryError
        throw discoveryError as? VideoParseException
            ?: exploreError as? VideoParseException
            ?: VideoParseException(VideoParseErrorKind.UNKNOWN, "小红书解析失败", discoveryError ?: exploreError)
    }

    private suspend fun parseExplorePage(link: DetectedVideoLink, cookie: String): VideoParseResult {
        // The note id forms the path and the link's query string is carried over. For example, id
        // abc with a link ending in ?t=1 gives /explore/abc?t=1, and a link without a query adds
        // nothing.
        val url = "$XHS_HOME/explore/${link.id}${queryOf(link)}"
        val html = fetchPage(url, exploreHeaders(cookie))
        val state = extractInitialState(html)
        // The note sits under note.noteDetailMap, keyed by the note id. A missing level gives
        // NOT_FOUND, which is not UNSUPPORTED, so parse goes on to the discovery page.
        val note = state.optJSONObject("note")
            ?.optJSONObject("noteDetailMap")?.optJSONObject(link.id)?.optJSONObject("note")
            ?: throw VideoParseException(VideoParseErrorKind.NOT_FOUND, "小红书页面里没有该笔记数据")
        return buildFromExplore(note, link, cookie)
    }

    private suspend fun parseDiscoveryPage(link: DetectedVideoLink, cookie: String): VideoParseResult {
        val url = "$XHS_HOME/discovery/item/${link.id}${queryOf(link)}"
        val html = fetchPage(url, discoveryHeaders(cookie))
        val state = extractInitialState(html)
        return buildFromDiscovery(state, link, cookie)
    }

    private suspend fun fetchPage(url: String, headers: Map<String, String>): String {
        val response = VideoHttp.request(url, headers = headers)
        VideoHttp.requireSuccess(response, "小红书笔记")
        // 跳到登录页说明需要登录，而不是笔记不存在
        if (LOGIN_WALL_MARKERS.any { response.finalUrl.contains(it) }) {
            // UNSUPPORTED is the one kind that makes parse stop without trying the other page.
            throw VideoParseException(
                VideoParseErrorKind.UNSUPPORTED,
                "小红书要求登录后才能查看笔记内容，请先到「账号」页登录小红书",
            )
        }
        return response.body
    }

    /**
     * A missing state script and malformed JSON both become UNKNOWN errors, so either failure
     * still lets parse fall back.
     */
    private fun extractInitialState(html: String): JSONObject {
        val raw = VideoHttp.extractInlineJson(html, "window.__INITIAL_STATE__")
            ?: throw VideoParseException(
                VideoParseErrorKind.UNKNOWN,
                "小红书页面里没有笔记数据（可能被风控拦截或页面改版）",
            )
        // 模板里可能出现字面量 undefined，JSONObject 不认，先换成 null
        return runCatching { JSONObject(replaceBareUndefined(raw)) }.getOrElse {
            throw VideoParseException(VideoParseErrorKind.UNKNOWN, "小红书页面数据解析失败", it)
        }
    }

    /** 只替换字符串字面量之外的 undefined。 */
    private fun replaceBareUndefined(raw: String): String {
        // Copies the text one character at a time and tracks whether the scan is inside a
        // double-quoted string. For example, {"a":undefined,"b":"undefined"} becomes
        // {"a":null,"b":"undefined"}.
        val out = StringBuilder(raw.length)
        var inString = false
        var i = 0
        while (i < raw.length) {
            val c = raw[i]
            if (inString) {
                out.append(c)
                // Copying a backslash together with the next character keeps an escaped quote from
                // ending the string.
                if (c == '\\' && i + 1 < raw.length) {
                    out.append(raw[i + 1])
                    i += 2
                    continue
                }
                if (c == '"') inString = false
            } else if (c == '"') {
                inString = true
                out.append(c)
            } else if (raw.startsWith("undefined", i)) {
                // The index skips all nine characters of the matched word, so the replacement is
                // not rescanned.
                out.append("null")
                i += "undefined".length
                continue
            } else {
                out.append(c)
            }
            i++
        }
        return out.toString()
    }

    /** 透传原链接的查询参数。 */
    private fun queryOf(link: DetectedVideoLink) =
        link.url.substringAfter('?', "").takeIf { it.isNotBlank() }?.let { "?$it" }.orEmpty()

    /**
     * These are desktop browser headers, shared by the explore page and the login probe. The
     * Cookie header is sent only when the cookie is not blank.
     */
    private fun exploreHeaders(cookie: String): Map<String, String> = buildMap {
        put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
        put("accept", ACCEPT)
        put("Referer", REFERER)
        if (cookie.isNotBlank()) put("Cookie", cookie)
    }

    /** 模拟 iPhone 请求 discovery 页面。 */
    private fun discoveryHeaders(cookie: String): Map<String, String> = buildMap {
        put("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1")
        put("accept", ACCEPT)
        put("Referer", REFERER)
        // Adds origin and same-origin fetch headers on top of the shared accept and Referer
        // values.
        put("origin", XHS_HOME)
        put("x-requested-with", "XMLHttpRequest")
        put("sec-fetch-site", "same-origin")
        put("sec-fetch-mode", "cors")
        put("sec-fetch-dest", "empty")
        if (cookie.isNotBlank()) put("Cookie", cookie)
    }

    /** 像 runCatching，但协程取消照常传播。 */
    private inline fun <T> tryOf(block: () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }

    /* ───────────── explore 页面：/explore/<id> ───────────── */

    private suspend fun buildFromExplore(
        note: JSONObject,
        link: DetectedVideoLink,
        cookie: String,
    ): VideoParseResult {
        val headers = mediaHeaders(cookie)
        val title = note.str("title")
        val fileBase = fileBase(title, link)
        val rawImageUrls = imageUrls(note.optJSONArray("imageList")) { rawImageUrlOf(it) }
        // A usable video stream takes priority over images. The note then becomes one .mp4 media,
        // and its first image, rewritten without a HEAD probe, serves only as the cover.
        val picked = pickVideo(note)
        var notice = ""
        val medias = mutableListOf<VideoMedia>()
        // The when expression yields the cover. The image branch yields an empty cover and fills
        // medias and notice instead.
        val cover = when {
            picked != null -> watermarkFreeOrRaw(rawImageUrls.firstOrNull().orEmpty()).also {
                medias += VideoMedia(picked.url, VideoMediaKind.VIDEO, "$fileBase.mp4", headers = headers, quality = picked.quality)
            }
            // A note that has a video object but no stream URL fails here; it is not downloaded as
            // images.
            isVideoNote(note) -> throw VideoParseException(
                VideoParseErrorKind.UNKNOWN,
                "小红书视频笔记没有取到视频直链（笔记里有 video 字段，但 media.stream 里没有可用地址）",
            )
            else -> {
                val images = resolveImages(rawImageUrls, headers)
                // Files are numbered from 1 in the order of the resolved list, for example
                // title_1.jpg and title_2.jpg.
                images.urls.forEachIndexed { index, url ->
                    medias += VideoMedia(url, VideoMediaKind.IMAGE, "${fileBase}_${index + 1}.jpg", headers = headers, quality = "原图")
                }
                notice = images.notice
                ""
            }
        }
        // The time field is in milliseconds, so 1700000123456 becomes 1700000123 seconds; a
        // missing time gives 0.
        return VideoParseResult(
            platform = platform,
            title = title,
            author = note.optJSONObject("user")?.str("nickname").orEmpty(),
            avatar = note.optJSONObject("user")?.str("avatar").orEmpty(),
            cover = cover,
            text = note.str("desc"),
            timestampSeconds = note.optLong("time", 0) / 1000,
            url = link.url,
            medias = medias,
            notice = notice,
        )
    }

    /* ───────────── discovery 页面：/discovery/item/<id> ───────────── */

    private suspend fun buildFromDiscovery(
        state: JSONObject,
        link: DetectedVideoLink,
        cookie: String,
    ): VideoParseResult {
        // The discovery state nests the note as noteData.data.noteData. A missing outer object is
        // reported as an expired or deleted link, and a missing inner one as deleted content.
        val noteData = state.optJSONObject("noteData")
            ?: throw VideoParseException(VideoParseErrorKind.NOT_FOUND, "小红书分享链接失效或内容已删除")
        val note = noteData.optJSONObject("data")?.optJSONObject("noteData")
            ?: throw VideoParseException(VideoParseErrorKind.NOT_FOUND, "小红书页面里没有笔记数据（内容可能已删除）")
        val headers = mediaHeaders(cookie)
        val title = note.str("title")
        val fileBase = fileBase(title, link)
        val rawNoteImages = imageUrls(note.optJSONArray("imageList")) { rawImageUrlOf(it) }
        // Preload images prefer urlSizeLarge over url and are used only to choose the cover.
        // Downloads still come from the note's own imageList.
        val preloadImages = imageUrls(noteData.optJSONObject("normalNotePreloadData")?.optJSONArray("imagesList")) {
            it.str("urlSizeLarge").ifBlank { it.str("url") }
        }
        val picked = pickVideo(note)
        var notice = ""
        val medias = mutableListOf<VideoMedia>()
        val cover = when {
            // The cover is taken from the preload list when it has entries, and otherwise from the
            // note images.
            picked != null -> watermarkFreeOrRaw(preloadImages.ifEmpty { rawNoteImages }.firstOrNull().orEmpty()).also {
                medias += VideoMedia(picked.url, VideoMediaKind.VIDEO, "$fileBase.mp4", headers = headers, quality = picked.quality)
            }
            isVideoNote(note) -> throw VideoParseException(
                VideoParseErrorKind.UNKNOWN,
                "小红书视频笔记没有取到视频直链（笔记里有 video 字段，但 media.stream 里没有可用地址）",
            )
            else -> {
                val images = resolveImages(rawNoteImages, headers)
                images.urls.forEachIndexed { index, url ->
                    medias += VideoMedia(url, VideoMediaKind.IMAGE, "${fileBase}_${index + 1}.jpg", headers = headers, quality = "原图")
                }
                notice = images.notice
                ""
            }
        }
        // This page stores the author under nickName, while the explore page uses nickname.
        return VideoParseResult(
            platform = platform,
            title = title,
            author = note.optJSONObject("user")?.str("nickName").orEmpty(),
            avatar = note.optJSONObject("user")?.str("avatar").orEmpty(),
            cover = cover,
            text = note.str("desc"),
            timestampSeconds = note.optLong("time", 0) / 1000,
            url = link.url,
            medias = medias,
            notice = notice,
        )
    }

    /** @param quality 取自 streamOrder 里的编码名。 */
    private data class VideoPick(val url: String, val quality: String)

    /** stream 里有多种编码，按此顺序取第一个有地址的。 */
    private val streamOrder = listOf("h265" to "H.265", "h264" to "H.264", "av1" to "AV1", "h266" to "H.266")

    /**
     * Checks only that a video object exists, not that it holds a stream.
     */
    private fun isVideoNote(note: JSONObject) = note.optJSONObject("video") != null

    /**
     * Walks streamOrder and returns the first codec whose entry at index 0 has masterUrl, or
     * master_url as a second choice. For example, an empty h265 array and a filled h264 entry give
     * quality H.264. Later entries in a codec array are never looked at.
     */
    private fun pickVideo(note: JSONObject): VideoPick? {
        val stream = note.optJSONObject("video")?.optJSONObject("media")?.optJSONObject("stream") ?: return null
        streamOrder.forEach { (key, label) ->
            val master = stream.optJSONArray(key)?.optJSONObject(0) ?: return@forEach
            val url = master.str("masterUrl").ifBlank { master.str("master_url") }
            if (url.isNotBlank()) return VideoPick(url, label)
        }
        return null
    }

    /**
     * Passes each object through pick and drops non-objects and blank results. Array order is
     * kept, but the gaps close up, so indexes can shift.
     */
    private fun imageUrls(array: JSONArray?, pick: (JSONObject) -> String): List<String> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(pick)?.takeIf(String::isNotBlank) }
    }

    private fun rawImageUrlOf(item: JSONObject) = item.str("urlDefault").ifBlank { item.str("url") }

    /**
     * fallbackCount is the number of images whose rewritten address probed as missing. For
     * example, 2 produces a notice about 2 images, and 0 produces an empty notice.
     */
    private class ImageResolution(val urls: List<String>, val fallbackCount: Int) {
        /** 有图片回退到平台地址时给用户的提示。 */
        val notice: String get() = if (fallbackCount <= 0) "" else "$fallbackCount 张图片没有可用的去水印原图，已改用平台地址（可能带水印）"
    }

    /** 把每张图换成去水印原图地址，探测到原图不存在时回退到平台地址。 */
    private suspend fun resolveImages(rawItems: List<String>, headers: Map<String, String>): ImageResolution {
        // Each image gets its own async child, and awaitAll returns the results in input order.
        // This keeps the file numbering aligned with imageList.
        if (rawItems.isEmpty()) return ImageResolution(emptyList(), 0)
        // 并发做 HEAD 探测
        val resolved = coroutineScope {
            rawItems.map { raw ->
                async {
                    val clean = watermarkFreeOrRaw(raw)
                    if (clean == raw) return@async raw to false  // 这张图没有去水印地址
                    // Only a probed 404 or 410 sends the image back to its raw address and counts
                    // toward the notice.
                    if (probeMissing(clean, headers)) raw to true else clean to false
                }
            }.awaitAll()
        }
        return ImageResolution(resolved.map { it.first }, resolved.count { it.second })
    }

    /**
     * 只有 404/410 才判「无原图」；探测出错按可用处理，协程取消照常传播。
     * 探测与下载用同一份 headers。
     */
    private suspend fun probeMissing(url: String, headers: Map<String, String>): Boolean =
        try {
            VideoHttp.request(url, method = "HEAD", headers = headers).status in MISSING_IMAGE_STATUS
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "小红书去水印原图探测失败（按可用处理）：${e.message}")
            false
        }

    /**
     * 把平台图片地址改写成 sns-img-bd CDN 上的去水印原图地址；解析不出时原样返回。
     */
    internal fun watermarkFreeOrRaw(raw: String): String {
        if (raw.isBlank()) return raw
        val path = raw.substringAfter("://", "").substringAfter('/', "")
        // 去掉路径前两段，再去掉 ! 之后的后缀
        val sguid = path.split('/').drop(2).joinToString("/").substringBefore('!')
        return if (sguid.isBlank()) raw else "$XHS_IMAGE_CDN/$sguid"
    }

    /**
     * These headers are attached to every VideoMedia and reused for the HEAD probes. No accept
     * header is sent.
     */
    private fun mediaHeaders(cookie: String): Map<String, String> = buildMap {
        put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
        put("Referer", REFERER)
        if (cookie.isNotBlank()) put("Cookie", cookie)
    }

    /**
     * The name is the sanitized title cut to 80 characters. When that is blank, it falls back to
     * the platform display name plus the note id, for example <displayName>_abc.
     */
    private fun fileBase(title: String, link: DetectedVideoLink): String =
        DownloadPathPolicy.sanitizeName(title).take(80).ifBlank { "${platform.displayName}_${link.id}" }

    private const val TAG = "YunX"
    private const val ACCEPT = "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7"
    private const val XHS_HOME = "https://www.xiaohongshu.com"
    private const val XHS_IMAGE_CDN = "https://sns-img-bd.xhscdn.com"
    // 探测登录态用的页面，只看最终跳转地址，内容丢弃
    private const val EXPLORE_PROBE_URL = "$XHS_HOME/explore"
    private const val REFERER = "$XHS_HOME/"
    // 登录重定向落点地址里出现的标记
    private val LOGIN_WALL_MARKERS = listOf("/login", "website-login", "captcha")
    // 探测时判定「没有去水印原图」的状态码
    private val MISSING_IMAGE_STATUS = setOf(404, 410)
}

/** JSONObject 安全取字符串。 */
private fun JSONObject.str(key: String): String =
    optString(key).takeIf { it.isNotBlank() && it != "null" } ?: ""
