/*
 * Resolves a Pixiv illustration ID into downloadable original images by calling two Ajax endpoints
 * in order: the illust detail, for metadata and error status, and then the pages list, for each
 * page's original URL. Errors in the detail response become an error kind and a user hint before
 * the pages call is made, and animated works are rejected at that point too. Every media item
 * carries the same user agent, referer and optional cookie as the API calls. validateCookie checks
 * login state separately by reading an unfollowed redirect.
 */
package com.eldeza.app.data.network.video

import com.eldeza.app.data.download.DownloadPathPolicy
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Pixiv。Ajax 接口返回插画详情与原图 URL，原图下载需带 Referer。
 * 单图与多图都给出 original 大图；Cookie 用于解析受限作品（R18 等）。
 *
 * 说明：Pixiv 动图（ugoira）需合成 GIF，客户端暂不支持，解析到动图时会明确提示。
 */
object PixivParser : VideoParser {

    override val platform = VideoPlatform.PIXIV
    private const val REFERER = "https://www.pixiv.net/"

    private const val AJAX_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

    /**
     * The Cookie header is added only when the cookie is non-blank, so anonymous parsing sends no
     * empty Cookie header.
     */
    private fun apiHeaders(cookie: String): Map<String, String> = buildMap {
        put("User-Agent", AJAX_UA)
        put("Referer", REFERER)
        put("Accept", "application/json")
        if (cookie.isNotBlank()) put("Cookie", cookie)
    }

    /**
     * This differs from apiHeaders only in dropping the JSON Accept header, and it is attached to
     * every VideoMedia for the image download.
     */
    private fun mediaHeaders(cookie: String): Map<String, String> = buildMap {
        put("User-Agent", AJAX_UA)
        put("Referer", REFERER)
        if (cookie.isNotBlank()) put("Cookie", cookie)
    }

    /**
     * Returns null when the cookie is blank or the redirect target looks like a login page. It
     * returns an empty string otherwise, including when the request throws or the status is not
     * 3xx.
     */
    override suspend fun validateCookie(cookie: String): String? {
        if (cookie.isBlank()) return null
        val resp = runCatching {
            VideoHttp.request(
                "https://www.pixiv.net/dashboard/works",
                headers = apiHeaders(cookie),
                followRedirects = false
            )
        }.getOrNull() ?: return ""
        // Redirects are not followed, so the 3xx response itself is what exposes the Location
        // header for inspection.
        if (resp.status !in 300..399) return ""
        val location = resp.headers.entries.firstOrNull { it.key.equals("Location", ignoreCase = true) }?.value.orEmpty()
        // 跳转到登录页说明登录态无效
        return if (location.contains("return_to=") || location.contains("/login") || location.contains("accounts.pixiv.net")) {
            null
        } else {
            ""
        }
    }

    override suspend fun parse(link: DetectedVideoLink, cookie: String): VideoParseResult {
        val illustId = link.id
        val root = VideoHttp.getJson(
            "https://www.pixiv.net/ajax/illust/$illustId",
            headers = apiHeaders(cookie),
            parserLabel = "Pixiv 作品信息"
        )
        if (root.optBoolean("error")) {
            val message = root.optString("message")
            val needsLogin = message.contains("login", true) || message.contains("session", true)
            // The "not found" case is tested first, so it wins over needsLogin. For example, a
            // non-blank cookie with the message "forbidden" gives BLOCKED and the generic hint,
            // while a blank cookie with the same message gives UNSUPPORTED and the ask-for-cookie
            // hint.
            val kind = when {
                message.contains("not found", true) -> VideoParseErrorKind.NOT_FOUND
                needsLogin -> VideoParseErrorKind.UNSUPPORTED
                cookie.isNotBlank() -> VideoParseErrorKind.BLOCKED
                else -> VideoParseErrorKind.UNSUPPORTED
            }
            val hint = when {
                needsLogin -> "Pixiv 登录态已失效，请到「账号」页重新粘贴 Cookie"
                kind == VideoParseErrorKind.UNSUPPORTED ->
                    "该作品需要登录后才能解析（多为 R18 或受限作品），请在「账号」页粘贴浏览器里的 Cookie"
                else -> "Pixiv 作品信息返回错误：$message"
            }
            throw VideoParseException(kind, hint)
        }
        val body = root.optJSONObject("body")
            ?: throw VideoParseException(VideoParseErrorKind.UNKNOWN, "Pixiv 作品信息缺少 body")
        // Animated works (illustType 2) are rejected before the pages request, so no second call
        // is made for them.
        if (body.optInt("illustType") == 2) {
            throw VideoParseException(VideoParseErrorKind.UNSUPPORTED, "Pixiv 动图（ugoira）需要合成 GIF，当前版本暂不支持")
        }

        val pagesRoot = VideoHttp.getJson(
            "https://www.pixiv.net/ajax/illust/$illustId/pages",
            headers = apiHeaders(cookie),
            parserLabel = "Pixiv 原图列表"
        )
        val pages = pagesRoot.optJSONArray("body")
        val title = body.optString("title")
        // For example, a title that sanitizes to blank with ID 12345 yields the base name
        // pixiv_12345; otherwise the sanitized title is cut to 80 characters.
        val baseName = DownloadPathPolicy.sanitizeName(title).take(80).ifBlank { "pixiv_$illustId" }
        val medias = buildList {
            if (pages != null) {
                // Pages without an original URL are skipped but i still advances, so file names
                // keep page positions; pages 1 and 3 become _1 and _3.
                for (i in 0 until pages.length()) {
                    val original = pages.optJSONObject(i)?.optJSONObject("urls")?.optString("original").orEmpty()
                    if (original.isNotBlank()) {
                        add(
                            VideoMedia(
                                url = original,
                                kind = VideoMediaKind.IMAGE,
                                fileName = "${baseName}_${i + 1}.${extensionOf(original)}",
                                headers = mediaHeaders(cookie),
                                quality = "原图"
                            )
                        )
                    }
                }
            }
            // When the pages list is missing or yielded no URL, the detail body's own original URL
            // is used as a single, unnumbered file.
            if (isEmpty()) {
                val original = body.optJSONObject("urls")?.optString("original").orEmpty()
                if (original.isNotBlank()) {
                    add(
                        VideoMedia(
                            url = original,
                            kind = VideoMediaKind.IMAGE,
                            fileName = "$baseName.${extensionOf(original)}",
                            headers = mediaHeaders(cookie),
                            quality = "原图"
                        )
                    )
                }
            }
        }
        if (medias.isEmpty()) {
            throw VideoParseException(VideoParseErrorKind.NOT_FOUND, "Pixiv 未返回任何可下载的原图")
        }

        // The cover is the first media URL, which is safe to read here because the list was
        // checked as non-empty above.
        return VideoParseResult(
            platform = platform,
            title = title,
            author = body.optString("userName"),
            cover = medias.first().url,
            text = body.optString("description"),
            timestampSeconds = parseCreateDate(body.optString("createDate")),
            url = "https://www.pixiv.net/artworks/$illustId",
            medias = medias
        )
    }

    /** Pixiv 作品创建时间，"yyyy-MM-dd'T'HH:mm:ssXXX" */
    private fun parseCreateDate(value: String): Long = runCatching {
        // The epoch milliseconds are divided by 1000 to get seconds. A null parse or a thrown
        // parse error both give 0.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(value)?.time?.div(1000) ?: 0L
    }.getOrDefault(0L)

    private fun extensionOf(url: String): String {
        // For example, ".../p0.PNG?x=1" gives "png". An empty extension, or one longer than 4
        // characters, falls back to "jpg".
        val fromUrl = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
        return fromUrl.takeIf { it.isNotBlank() && it.length <= 4 }?.lowercase() ?: "jpg"
    }
}
