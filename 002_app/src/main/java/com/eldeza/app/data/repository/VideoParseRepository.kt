/*
 * Turns share text or an already detected link into a parse result. Short links are expanded
 * first, because the parser and the active account cookie are both picked from the platform of the
 * resolved link. The parser's result then has each media's video and audio address passed through
 * VideoHttp.secureUrl before it is returned.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.network.video.DetectedVideoLink
import com.eldeza.app.data.network.video.QualitySelectableParser
import com.eldeza.app.data.network.video.VideoHttp
import com.eldeza.app.data.network.video.VideoLinkParser
import com.eldeza.app.data.network.video.VideoParseErrorKind
import com.eldeza.app.data.network.video.VideoParseException
import com.eldeza.app.data.network.video.VideoParseResult
import com.eldeza.app.data.network.video.VideoParsers
import com.eldeza.app.data.network.video.VideoPlatform
import okhttp3.OkHttpClient

/** 在线解析仓库：识别平台、展开短链并附带当前平台活跃账号 Cookie。 */
class VideoParseRepository(
    private val accounts: VideoAccountRepository,
    private val clientProvider: () -> OkHttpClient = { HttpClients.apiClient() },
) {
    /** 从分享文本中探测平台并执行解析，未识别到链接时返回 null。 */
    suspend fun parse(text: String, qualityQn: Int? = null): VideoParseResult? {
        // Text with no recognizable link gives null instead of an exception.
        val link = VideoLinkParser.parse(text) ?: return null
        return parse(link, qualityQn)
    }

    /** 对已识别的链接执行解析。 */
    suspend fun parse(link: DetectedVideoLink, qualityQn: Int? = null): VideoParseResult {
        val resolved = if (link.isShortLink) expandShortLink(link) else link
        // If the resolved platform has no parser, an UNSUPPORTED VideoParseException is thrown.
        val parser = VideoParsers.of(resolved.platform)
            ?: throw VideoParseException(
                VideoParseErrorKind.UNSUPPORTED,
                "暂不支持解析 ${resolved.platform.displayName}",
            )
        val cookie = accounts.activeCookie(resolved.platform)
        return withSecureMediaUrls(
            if (qualityQn != null && parser is QualitySelectableParser) {
                parser.parseWithQuality(resolved, cookie, qualityQn)
            } else {
                parser.parse(resolved, cookie)
            },
        )
    }

    /** 最多展开 5 次中间跳转，直到得到非短链。 */
    private suspend fun expandShortLink(link: DetectedVideoLink): DetectedVideoLink {
        var current = link
        repeat(5) {
            // A null redirect ends expansion and keeps the current link unchanged.
            val next = VideoHttp.expandRedirect(
                url = current.url,
                headers = mapOf("User-Agent" to shortLinkUserAgent(current.platform)),
                clientProvider = clientProvider,
            ) ?: return current
            // If the redirect target is not a known link, the current link's fields are kept and
            // only its url is replaced.
            val parsed = VideoLinkParser.parse(next) ?: return current.copy(url = next)
            // When the fifth hop is still a short link, it is returned as is.
            if (!parsed.isShortLink) return parsed
            current = parsed
        }
        return current
    }

    /** 抖音、快手短链使用移动端 UA，其他平台使用桌面端 UA。 */
    private fun shortLinkUserAgent(platform: VideoPlatform): String = when (platform) {
        // The user agent follows the current hop's platform, so it can change between hops.
        VideoPlatform.DOUYIN, VideoPlatform.KUAISHOU ->
            "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 " +
                "(KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1"
        else ->
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
    }

    /** 将每个媒体的视频与音频地址转换为安全地址。 */
    private fun withSecureMediaUrls(result: VideoParseResult): VideoParseResult =
        result.copy(
            medias = result.medias.map { media ->
                media.copy(
                    url = VideoHttp.secureUrl(media.url),
                    audioUrl = VideoHttp.secureUrl(media.audioUrl),
                )
            },
        )
}
