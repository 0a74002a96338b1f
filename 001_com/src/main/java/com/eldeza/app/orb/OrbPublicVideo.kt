/*
 * Finds a directly playable video for a public web page. It downloads the page's HTML and scans
 * its tags for video sources and for embeddable iframe players on known hosts. It then returns an
 * embed URL, an MP4 that answers a byte probe, or an HLS playlist, in that order. A bad page
 * yields null, and an ambiguous page or a marketplace login gate raises an IllegalStateException
 * with a user-facing message.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.network.HttpClients
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

object OrbPublicVideo {
    /**
     * embedded marks a player page URL from an iframe rather than a media file, and hls marks an
     * .m3u8 playlist.
     */
    data class Target(val url: String, val embedded: Boolean = false, val hls: Boolean = false)

    fun resolve(pageUrl: String): Target? {
        val page = pageUrl.toHttpUrlOrNull() ?: return null
        /**
         * Only HTTPS on the default port is accepted, and the host must have a registrable domain.
         * In OkHttp, IP-address hosts and bare public suffixes give null here.
         */
        if (!page.isHttps || page.port != 443 || page.topPrivateDomain() == null) return null
        /**
         * One client serves both the page fetch and the probes: redirects are not followed, failed
         * connections are not retried, and each call is capped at five seconds.
         */
        val webClient = HttpClients.apiClient().newBuilder()
            .followRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(5, TimeUnit.SECONDS)
            .build()
        val html = webClient.newCall(Request.Builder().url(page).build()).execute().use { response ->
            if (!response.isSuccessful || response.body?.contentType()?.subtype != "html") return null
            val source = response.body!!.source()
            // 页面超过 768 KiB 时放弃
            if (source.request(768L * 1024 + 1)) return null
            source.readString(response.body!!.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8)
        }
        /**
         * When no player is found, these hosts get a specific error only if the page matches every
         * marker of their login redirect.
         */
        val player = findPlayer(html, page) ?: run {
            val taobaoPermissionGate = page.host in setOf("item.taobao.com", "detail.tmall.com") &&
                    page.encodedPath == "/item.htm" &&
                    html.contains("login.taobao.com/member/login.jhtml", ignoreCase = true) &&
                    html.contains("rgv587_flag") &&
                    html.contains("window.location.href = decodeURIComponent")
            if (taobaoPermissionGate) throw IllegalStateException("淘宝要求登录后查看商品。若浏览器里已打开可播放的商品页，请在那里用Grabug 卡布点选视频")
            return null
        }
        player.embed?.let { return Target(it.toString(), embedded = true) }
        /**
         * At most four non-HLS candidates are probed, in document order, and the first confirmed
         * MP4 wins.
         */
        for (candidate in player.files.withoutHls().take(4)) {
            val isMp4 = webClient.newCall(
                Request.Builder().url(candidate).header("Range", "bytes=0-15").build()
            ).execute().use { response ->
                if (!response.isSuccessful || response.body?.contentType().let {
                        it?.type != "video" || it?.subtype != "mp4"
                    }
                ) return@use false
                val source = response.body!!.source()
                // In an MP4 file, bytes 4–7 of the first box hold its type, which must read
                // "ftyp".
                source.request(8) && source.readByteArray(8).copyOfRange(4, 8).contentEquals("ftyp".toByteArray())
            }
            if (isMp4) return Target(candidate.toString(), embedded = false)
        }
        /**
         * HLS is used only as a fallback, and only the first playlist is taken, without any probe.
         */
        val playlist = player.files.firstOrNull { it.isHlsUrl() } ?: return null
        return Target(playlist.toString(), embedded = false, hls = true)
    }

    private data class Player(
        val id: String?,
        val files: LinkedHashSet<HttpUrl> = linkedSetOf(),
        val embed: HttpUrl? = null,
    )

    /**
     * Removes comments and script, style, template and textarea blocks. A block with no closing
     * tag is cut off to the end of the input.
     */
    private val ignored = Regex("<!--.*?(?:-->|$)|<(script|style|template|textarea)\\b[^>]*>.*?(?:</\\1\\s*>|$)", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    /**
     * Quoted attribute values may contain '>', so such a tag is matched in full. The possessive
     * quantifiers stop the regex from backtracking.
     */
    private val tags = Regex("<(/?)([a-z][a-z0-9:-]*)\\b((?:\"[^\"]*\"|'[^']*'|[^'\"<>]++)*+)>", RegexOption.IGNORE_CASE)
    private val attribute = Regex("([^\\s=/]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'=<>]+))")

    private fun findPlayer(html: String, page: HttpUrl): Player? {
        val site = page.topPrivateDomain() ?: return null
        if (!page.isHttps || page.port != 443) return null
        val players = mutableListOf<Player>()
        val targetId = page.fragment?.takeIf(String::isNotBlank)
        var targetMatches = 0
        var targetVideo = false
        var current: Player? = null
        /**
         * Sources are attached to the most recent open video, and a closing video tag detaches
         * them.
         */
        for (match in tags.findAll(html.replace(ignored, ""))) {
            val name = match.groupValues[2].lowercase()
            if (match.groupValues[1].isNotEmpty()) {
                if (name == "video") current = null
                continue
            }
            // With a fragment present, every tag is read so that any element carrying the target
            // id is counted.
            if (name != "video" && name != "source" && name != "iframe" && targetId == null) continue
            val values = linkedMapOf<String, String>()
            for (pair in attribute.findAll(match.groupValues[3])) {
                // The value comes from whichever quote style matched. A bare attribute becomes "",
                // and a repeated attribute keeps its last value.
                values[pair.groupValues[1].lowercase()] = pair.groupValues.drop(2).firstNotNullOfOrNull { it.takeIf(String::isNotEmpty) }.orEmpty()
            }
            val id = values["id"]
            val player = name == "video" || name == "iframe"
            if (targetId != null && id == targetId) { targetMatches++; targetVideo = targetVideo || player }
            if (name == "video") current = Player(id).also(players::add)
            if (name != "video" && name != "source" && name != "iframe") continue
            val source = (values["src"]?.takeIf(String::isNotBlank) ?: values["data-src"] ?: continue).replace("&amp;", "&")
            if (source.isBlank() || source.length > 4096) continue
            val url = page.resolve(source) ?: continue
            if (!url.isHttps || url.port != 443 || url.username.isNotEmpty() || url.password.isNotEmpty()) continue
            if (name == "iframe") {
                if ("srcdoc" !in values) normalizeEmbedUrl(url)?.let { players += Player(id, embed = it) }
                continue
            }
            // Direct media must share the page's registrable domain, unlike iframes.
            if (url.topPrivateDomain() != site) continue
            if (values["type"]?.substringBefore(';')?.equals("video/mp4", true) != true &&
                !url.encodedPath.endsWith(".mp4", true) &&
                !url.isHlsUrl()
            ) continue
            (current?.files ?: continue) += url.newBuilder().fragment(null).build()
        }
        /**
         * Examples: no fragment and two videos throws; the fragment "#b" with exactly one element
         * whose id is b selects that player; no players returns null.
         */
        if (!targetVideo && players.size <= 1) return players.singleOrNull()
        return players.singleOrNull { targetId != null && targetMatches == 1 && it.id == targetId }
            ?: throw IllegalStateException("网页里有多个视频，请复制指向目标视频的链接")
    }

    // 跨站 iframe 只有播放器官方这种内容URL 可选
    private val youtubeId = Regex("/embed/([A-Za-z0-9_-]{11})/?")
    private val vimeoId = Regex("/video/[0-9]+/?")

    /**
     * A YouTube embed becomes a watch URL with the same 11-character id. A Vimeo player URL is
     * kept only without an h parameter, with its query and fragment removed.
     */
    private fun normalizeEmbedUrl(url: HttpUrl): HttpUrl? = when (url.host) {
        "www.youtube.com", "www.youtube-nocookie.com" ->
            youtubeId.matchEntire(url.encodedPath)?.groupValues?.get(1)
                ?.let { "https://www.youtube.com/watch?v=$it".toHttpUrlOrNull() }
        "player.vimeo.com" -> url.takeIf { vimeoId.matches(it.encodedPath) && it.queryParameter("h") == null }
            ?.newBuilder()?.query(null)?.fragment(null)?.build()
        else -> null
    }

    private fun HttpUrl.isHlsUrl() = encodedPath.endsWith(".m3u8", true)

    /**
     * Gives the first four direct sources in document order, with HLS included, and no network
     * probing.
     */
    internal fun candidates(html: String, page: HttpUrl) = findPlayer(html, page)?.files?.take(4).orEmpty()

    internal fun embeddedPlayer(html: String, page: HttpUrl) = findPlayer(html, page)?.embed
    private fun Set<HttpUrl>.withoutHls() = filterNot { it.isHlsUrl() }
}
