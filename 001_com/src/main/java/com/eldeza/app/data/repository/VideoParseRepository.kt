/*
 * Turns pasted text or an already detected link into a video parse result. Text goes through
 * VideoLinkParser, short links are expanded by following redirects, and the final link's platform
 * selects a parser from VideoParsers along with that platform's active cookie from the account
 * repository. Every media's url and audioUrl in the parser's result is then passed through
 * VideoHttp.secureUrl. Text with no recognised link yields null, while a platform without a parser
 * throws an UNSUPPORTED VideoParseException.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.network.video.DetectedVideoLink
import com.eldeza.app.data.network.video.VideoHttp
import com.eldeza.app.data.network.video.VideoLinkParser
import com.eldeza.app.data.network.video.VideoParseErrorKind
import com.eldeza.app.data.network.video.VideoParseException
import com.eldeza.app.data.network.video.VideoParseResult
import com.eldeza.app.data.network.video.VideoParsers
import com.eldeza.app.data.network.video.VideoPlatform
import okhttp3.OkHttpClient

/**
 * 视频解析对外入口：粘贴文本/链接 → [VideoParseResult]。
 *
 * 内部编排：链接识别 → 短链展开 → 选平台解析器 → 注入该平台当前账号的 Cookie。
 */
class VideoParseRepository(
    private val accounts: VideoAccountRepository,
    /** 网络客户端提供者（默认 [HttpClients.apiClient]）。 */
    private val clientProvider: () -> OkHttpClient = ::defaultClient,
) {

    /** 从粘贴文本解析；未识别出支持平台链接 → null。 */
    suspend fun parse(text: String): VideoParseResult? {
        val link = VideoLinkParser.parse(text) ?: return null
        return parse(link)
    }

    /** 对已识别的链接解析（先展开短链再分流到对应平台解析器）。 */
    suspend fun parse(link: DetectedVideoLink): VideoParseResult {
        // Expansion comes first because the resolved link's platform, not the short link's, picks
        // both the parser and the cookie.
        val resolved = if (link.isShortLink) expandShortLink(link) else link
        val parser = VideoParsers.of(resolved.platform)
            ?: throw VideoParseException(VideoParseErrorKind.UNSUPPORTED, "暂不支持解析 ${resolved.platform.displayName}")
        val cookie = accounts.activeCookie(resolved.platform)
        return parser.parse(resolved, cookie).withSecureUrls()
    }

    /** 短链展开（最多 5 级跳转）；展开失败返回当前链接。 */
    private suspend fun expandShortLink(link: DetectedVideoLink): DetectedVideoLink {
        var current = link
        // Up to five rounds. It stops early when a redirect cannot be followed, when the target is
        // unrecognised, or when a non-short link is reached. If the link is still short after five
        // rounds, the last short link is returned.
        repeat(5) {
            val expanded = VideoHttp.expandRedirect(current.url, mapOf("User-Agent" to userAgentFor(current.platform)), clientProvider)
                ?: return current
            // An unrecognised target keeps the current link's platform and other fields and only
            // swaps in the expanded URL.
            val next = VideoLinkParser.parse(expanded) ?: return current.copy(url = expanded)
            if (!next.isShortLink) return next
            current = next
        }
        return current
    }

    private fun userAgentFor(platform: VideoPlatform): String = when (platform) {
        // 抖音/快手用手机 UA，其余用桌面 UA
        VideoPlatform.DOUYIN, VideoPlatform.KUAISHOU ->
            "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1"
        else ->
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
    }

    /**
     * Both url and audioUrl of each media go through secureUrl. All other result fields are copied
     * unchanged.
     */
    private fun VideoParseResult.withSecureUrls(): VideoParseResult =
        copy(medias = medias.map { it.copy(url = VideoHttp.secureUrl(it.url), audioUrl = VideoHttp.secureUrl(it.audioUrl)) })

    companion object {
        private fun defaultClient(): OkHttpClient = HttpClients.apiClient()
    }
}
