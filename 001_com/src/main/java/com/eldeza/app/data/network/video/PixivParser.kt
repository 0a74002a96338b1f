/*
 * Turns a detected Pixiv artwork link into downloadable original images by calling the site's JSON
 * endpoints for the work's metadata and then for its page list. parse needs both responses. It
 * first classifies an error reply, then rejects animated works, then builds one IMAGE media per
 * page. The page list can be narrowed to one page by a "shiqu-page=N" URL fragment, which
 * selectedPageIndex reads. Every request sends the browser-style headers from apiHeaders or
 * imageHeaders, adding the cookie only when it is non-blank.
 */
package com.eldeza.app.data.network.video

import com.eldeza.app.data.download.DownloadPathPolicy
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Locale

object PixivParser : VideoParser {
    override val platform = VideoPlatform.PIXIV

    private const val REFERER = "https://www.pixiv.net/"
    /**
     * Matches the whole fragment with 1–4 digits, giving a zero-based page index: "shiqu-page=3"
     * selects the fourth page, index 3.
     */
    private val selectedPageFragment = Regex("shiqu-page=([0-9]{1,4})")

    private fun apiHeaders(cookie: String): Map<String, String> = buildMap {
        put(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
        )
        put("Referer", REFERER)
        put("Accept", "application/json")
        if (cookie.isNotBlank()) put("Cookie", cookie)
    }

    // Headers for downloading the original images; same as the API headers without Accept.
    private fun imageHeaders(cookie: String): Map<String, String> = buildMap {
        put(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
        )
        put("Referer", REFERER)
        if (cookie.isNotBlank()) put("Cookie", cookie)
    }

    /** null=未粘贴或被重定向到登录页；其余情况返回 ""。 */
    override suspend fun validateCookie(cookie: String): String? {
        if (cookie.isBlank()) return null
        // Any request failure yields "", so a network error counts as not rejected rather than as
        // a missing login.
        val response = runCatching {
            VideoHttp.request(
                "https://www.pixiv.net/dashboard/works",
                headers = apiHeaders(cookie),
                followRedirects = false,
            )
        }.getOrNull() ?: return ""
        // The Location header is looked up case-insensitively and only for 3xx replies; a 200 or
        // 4xx leaves it empty.
        val location = if (response.status in 300..399) {
            response.headers.entries.firstOrNull { it.key.equals("Location", true) }?.value.orEmpty()
        } else {
            ""
        }
        // Only a redirect pointing at a login target counts as logged out, for example a 302 to an
        // accounts.pixiv.net address.
        val redirectsToLogin = response.status in 300..399 &&
            (location.contains("return_to=") ||
                location.contains("/login") ||
                location.contains("accounts.pixiv.net"))
        return if (redirectsToLogin) null else ""
    }

    override suspend fun parse(link: DetectedVideoLink, cookie: String): VideoParseResult {
        val root = VideoHttp.getJson(
            "https://www.pixiv.net/ajax/illust/${link.id}",
            headers = apiHeaders(cookie),
            what = "Pixiv 作品信息",
        )
        // "not found" is checked first, so it wins over auth wording. An error mentioning
        // "session" sent with a cookie gives UNSUPPORTED with the re-paste message. Other errors
        // are BLOCKED only when a cookie was sent.
        if (root.optBoolean("error")) {
            val message = root.optString("message")
            val authRequired = message.contains("login", true) || message.contains("session", true)
            val kind = when {
                message.contains("not found", true) -> VideoParseErrorKind.NOT_FOUND
                authRequired || cookie.isBlank() -> VideoParseErrorKind.UNSUPPORTED
                else -> VideoParseErrorKind.BLOCKED
            }
            throw VideoParseException(
                kind,
                when {
                    authRequired -> "Pixiv 登录态已失效，请到「账号」页重新粘贴 Cookie"
                    kind == VideoParseErrorKind.UNSUPPORTED ->
                        "该作品需要登录后才能解析（多为 R18 或受限作品），请在「账号」页粘贴浏览器里的 Cookie"
                    else -> "Pixiv 作品信息返回错误：$message"
                },
            )
        }
        // An error-free reply without a body object is reported as UNKNOWN.
        val artwork = root.optJSONObject("body")
            ?: throw VideoParseException(VideoParseErrorKind.UNKNOWN, "Pixiv 作品信息缺少 body")
        // illustType 2 is an animated work, which is not downloaded here.
        if (artwork.optInt("illustType") == 2) {
            // The AnimationArtwork cause is attached only when the link names no single page, so
            // callers can tell a whole animated work from a page request.
            throw VideoParseException(
                VideoParseErrorKind.UNSUPPORTED,
                "Pixiv 动图需要由桌面端保存为视频",
                if (selectedPageIndex(URI(link.url)) == null) AnimationArtwork() else null,
            )
        }

        val pages = VideoHttp.getJson(
            "https://www.pixiv.net/ajax/illust/${link.id}/pages",
            headers = apiHeaders(cookie),
            what = "Pixiv 原图列表",
        )
        val array = pages.optJSONArray("body")
        val selectedPage = selectedPageIndex(URI(link.url))

        val title = artwork.optString("title")
        // For example, a blank or fully stripped title for id 123 gives "pixiv_123"; other titles
        // are cut to 80 characters after sanitizing.
        val baseName = DownloadPathPolicy.sanitizeName(title).take(80).ifBlank { "pixiv_${link.id}" }
        val media = buildList {
            array?.let { for (index in 0 until it.length()) {
                // With a selected page, every other index is skipped, and an out-of-range index
                // yields no media.
                if (selectedPage != null && index != selectedPage) continue
                val image = it.optJSONObject(index)
                val originalUrl = image?.optJSONObject("urls")?.optString("original").orEmpty()
                if (originalUrl.isNotBlank()) {
                    // A selected page is kept only if its URL is https on i.pximg.net under
                    // /img-original/ and its file is "<id>_p<index>" with a jpg/jpeg/png/webp
                    // extension, e.g. "123_p2.png" for index 2; otherwise it is dropped.
                    if (selectedPage != null) {
                        val uri = runCatching { URI(originalUrl) }.getOrNull()
                        val fileName = uri?.path?.substringAfterLast('/')
                        val pageNumber = index.toString()
                        if (uri == null || uri.scheme != "https" || uri.host != "i.pximg.net" ||
                            uri.path?.startsWith("/img-original/") != true ||
                            fileName?.matches(Regex("""${link.id}_p${pageNumber}\.(?:jpe?g|png|webp)""")) != true
                        ) continue
                    }
                    // Names are one-based: index 2 of "Sky" with a png URL becomes "Sky_3.png".
                    add(VideoMedia(originalUrl, VideoMediaKind.IMAGE, "${baseName}_${index + 1}.${fileExtension(originalUrl)}", headers = imageHeaders(cookie), quality = "原图"))
                }
            } }
            // Falls back to the artwork's own original URL only when no page was requested and the
            // page list gave nothing.
            if (isEmpty() && selectedPage == null) {
                val originalUrl = artwork.optJSONObject("urls")?.optString("original").orEmpty()
                if (originalUrl.isNotBlank()) {
                    add(VideoMedia(originalUrl, VideoMediaKind.IMAGE, "$baseName.${fileExtension(originalUrl)}", headers = imageHeaders(cookie), quality = "原图"))
                }
            }
        }
        // Reached when every page was filtered out or both sources lacked an original URL.
        if (media.isEmpty()) throw VideoParseException(VideoParseErrorKind.NOT_FOUND, "Pixiv 未返回任何可下载的原图")
        return VideoParseResult(
            platform = platform,
            title = title,
            author = artwork.optString("userName"),
            cover = media.first().url,
            text = artwork.optString("description"),
            timestampSeconds = parseCreateDate(artwork.optString("createDate")),
            url = "https://www.pixiv.net/artworks/${link.id}",
            medias = media,
        )
    }

    class AnimationArtwork : Exception()

    internal fun selectedPageIndex(url: URI): Int? {
        val allowedHosts = setOf("pixiv.net", "www.pixiv.net")
        val host = url.host?.lowercase()
        if (host !in allowedHosts) return null
        return selectedPageFragment.matchEntire(url.fragment.orEmpty())
            ?.groupValues?.get(1)?.toInt()
    }

    // Pixiv returns an ISO-8601 timestamp (e.g. "2024-03-15T10:20:30+09:00").
    // Returns epoch seconds, or 0 when the value cannot be parsed.
    private fun parseCreateDate(value: String): Long = runCatching {
        // The parser gives milliseconds, divided down to seconds; a malformed or empty value
        // yields 0.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(value)?.time?.div(1000) ?: 0L
    }.getOrDefault(0L)

    /**
     * "…/123_p0.PNG?x=1" gives "png"; no dot, or an extension longer than four characters, gives
     * "jpg".
     */
    private fun fileExtension(url: String): String =
        url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
            .takeIf { it.isNotBlank() && it.length <= 4 }?.lowercase() ?: "jpg"
}
