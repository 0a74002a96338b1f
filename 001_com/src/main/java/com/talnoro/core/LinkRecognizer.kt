/*
 * Finds http(s) URLs in free text and recognizes the first one that belongs to a known cloud-drive
 * share or video/image post host. `links` does the shared parsing, and both `cloud` and `video`
 * walk its result in order, returning the first link whose host maps to a platform and yields a
 * usable id. `cloud` also looks for an access code in the query, a 115 fragment, or keyword text
 * next to the link. `downloadIdentity` reuses `cloud` to build a key that ignores password, source
 * and tracking query keys.
 */
package com.talnoro.core

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

object LinkRecognizer {

    /**
     * For short video links `id` is empty, `kind` is "short" and `short` is true; only `cloud`
     * sets `password`.
     */
    data class Match(
        val platform: String,
        val id: String,
        val password: String? = null,
        val url: String,
        val kind: String = "",
        val short: Boolean = false,
    )

    data class Link(
        val url: String,
        val host: String,
        val path: List<String>,
        val query: Map<String, String>,
        val fragment: String,
    )

    /**
     * Stops at whitespace, angle brackets and straight or curly double quotes; trailing
     * punctuation is trimmed later in `toLink`.
     */
    private val token = Regex("""https?://[^\s<>"“”]+""", RegexOption.IGNORE_CASE)
    private val identifier = Regex("""[A-Za-z0-9_-]+""")
    /**
     * The lookahead rejects runs longer than 64 alphanumerics instead of taking their first 64
     * characters.
     */
    private val password = Regex("""(?:提取码|访问码|密码|口令)\s*[:：=]?\s*([A-Za-z0-9]{2,64})(?![A-Za-z0-9])""")

    /**
     * Malformed percent escapes make the decoder throw, so the raw text is kept; '+' decodes to a
     * space.
     */
    private fun decodeOrSelf(value: String): String = runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)

    /**
     * Keeps the first occurrence of each exact URL string, so text order decides which link wins.
     */
    fun links(text: String): List<Link> = token.findAll(text).mapNotNull { it.toLink() }.distinctBy { it.url }.toList()

    fun downloadIdentity(text: String, url: String): String {
        val share = cloud(text) ?: return url
        if (share.platform !in setOf("BAIDU", "PAN115")) return url
        val link = links(share.url).singleOrNull() ?: return url
        // Sorting makes the key independent of query order.
        val query = link.query
            .filterKeys { it !in setOf("pwd", "password", "pass", "from", "share_from") && !it.startsWith("utm_") }
            .toSortedMap()
            .entries
            .joinToString("&") { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }
        // A 115 fragment that already served as the access code is not repeated.
        val fragment = if (share.platform == "PAN115" && link.fragment == share.password) "" else link.fragment
        // Dropping two segments removes "s" and the id; the rest appears in list form such as "[a,
        // b]".
        return "share:${share.platform}:${share.id}:${share.password.orEmpty()}:${link.path.drop(2)}:$query:$fragment"
    }

    fun cloud(text: String): Match? {
        val hosts = links(text)
        for (link in hosts) {
            val path = link.path
            val host = link.host
            // Default id is the segment after a leading "s"; some hosts below replace it.
            var id = if (path.firstOrNull() == "s") path.getOrNull(1) else null
            val platform = when (host) {
                "pan.quark.cn" -> "QUARK"
                "115.com", "115rc.com",
                "115cdn.com", "anxia.com" -> "PAN115"
                "www.123pan.cn", "www.123pan.com",
                "www.123684.com", "www.123865.com",
                "www.123912.com", "123pan.cn",
                "123pan.com", "123684.com",
                "123865.com", "123912.com" -> "PAN123"
                "drive.uc.cn" -> "UC"
                "pan.xunlei.com" -> "XUNLEI"
                "pan.baidu.com" -> { id = id?.removePrefix("1"); "BAIDU" }
                "www.ilanzou.com", "ilanzou.com",
                "www.ilanzou.net", "ilanzou.net" -> "ILANZOU"
                "caiyun.139.com", "yun.139.com" -> {
                    // The share id follows an "i" segment in the path, the query or the fragment
                    val parts = (listOf("") + path + link.fragment)
                        .joinToString("/")
                        .replace('?', '/')
                        .split('/')
                        .filter { it.isNotEmpty() }
                    // Example: path ["w"] and fragment "/i/AbC?x=1" join to "/w//i/AbC/x=1",
                    // giving parts [w, i, AbC, x=1] and id "AbC".
                    id = parts.indexOf("i").takeIf { it >= 0 }?.let { parts.getOrNull(it + 1) }
                    "C139"
                }
                "drive.guangya.com", "www.guangyapan.com",
                "pan.guangya.com", "guangyapan.com" -> "GUANGYA"
                else -> if (host.split('.').let { it.size >= 2 && it[it.size - 2].matches(Regex("lanzou[a-z]")) && it.last() == "com" }) {
                    // Matches hosts like "<label>.lanzoux.com" whose second-to-last label is
                    // "lanzou" plus one lowercase letter; the id is the last path segment. Unknown
                    // hosts move on to the next link.
                    id = path.lastOrNull(); "LANZOU"
                } else continue
            }
            if (id != null && identifier.matches(id)) {
                // Only text between this URL and the next "http" is searched, so a code written
                // after a later link is not taken.
                val pending = text.substringAfter(link.url, "").substringBefore("http")
                val previous = if (link == hosts.first()) password.find(text.substringBefore(link.url))?.groupValues?.get(1) else null
                val pathCode = link.fragment.takeIf { platform == "PAN115" && it.matches(identifier) }
                // Priority: pwd, password, pass, the 115 fragment, the code after the link, then
                // the code before it; null if none is non-blank.
                val code = listOf(link.query["pwd"], link.query["password"], link.query["pass"], pathCode, password.find(pending)?.groupValues?.get(1), previous)
                    .filterNotNull().firstOrNull { it.isNotBlank() && it.length <= 64 }
                return Match(platform, id, code, link.url)
            }
        }
        return null
    }

    /**
     * Short-link hosts win as soon as they have any path, without an id.
     */
    fun video(text: String): Match? {
        for (link in links(text)) {
            val path = link.path
            val host = link.host.removePrefix("www.")
            val short = mapOf(
                "v.douyin.com" to "DOUYIN", "xhslink.com" to "XHS", "b23.tv" to "BILIBILI",
                "v.kuaishou.com" to "KUAISHOU", "kspurl.com" to "KUAISHOU", "t.cn" to "WEIBO"
            )[host]
            if (short != null && path.isNotEmpty()) return Match(short, "", url = link.url, kind = "short", short = true)

            val platform = when (host) {
                "douyin.com", "iesdouyin.com", "m.iesdouyin.com" -> "DOUYIN"
                "xiaohongshu.com" -> "XHS"
                "bilibili.com", "m.bilibili.com" -> "BILIBILI"
                "kuaishou.com", "gifshow.com" -> "KUAISHOU"
                "weibo.com", "weibo.cn", "m.weibo.cn", "video.weibo.com" -> "WEIBO"
                "acfun.cn", "m.acfun.cn" -> "ACFUN"
                "pixiv.net" -> "PIXIV"
                else -> null
            } ?: continue
            // Weibo falls back to "/<digits>/<id>" paths; AcFun "ac12345" becomes "12345".
            val id = when (platform) {
                "DOUYIN" -> pathSegmentAfter(path, "video", "note", "slides") ?: link.query["modal_id"]
                "BILIBILI" -> pathSegmentAfter(path, "video")
                "XHS" -> pathSegmentAfter(path, "explore", "item")
                "KUAISHOU" -> pathSegmentAfter(path, "short-video", "photo") ?: link.query["photoId"]
                "WEIBO" -> link.query["fid"] ?: pathSegmentAfter(path, "status", "detail") ?: path.getOrNull(1)?.takeIf { path.firstOrNull()?.all(Char::isDigit) == true }
                "ACFUN" -> pathSegmentAfter(path, "v")?.removePrefix("ac")
                "PIXIV" -> pathSegmentAfter(path, "artworks") ?: link.query["illust_id"]
                else -> null
            } ?: continue
            // An empty query value such as "modal_id=" yields a blank id and the link is skipped.
            if (id.isBlank()) continue
            val kind = when {
                platform == "DOUYIN" && link.path.contains("note") -> "note"
                platform == "DOUYIN" && link.path.contains("slides") -> "slides"
                platform == "WEIBO" && link.query.containsKey("fid") -> "fid"
                platform == "WEIBO" -> "status"
                platform == "KUAISHOU" -> "photo"
                platform == "XHS" -> "note"
                platform == "ACFUN" -> "ac"
                platform == "PIXIV" -> "artwork"
                else -> "video"
            }
            return Match(platform, id, url = link.url, kind = kind)
        }
        return null
    }

    /**
     * Rejects links without a host, with user info, or with a port other than default, 80 or 443;
     * parse errors give null. Query pairs lacking '=' are dropped, and a repeated key keeps its
     * last value.
     */
    private fun MatchResult.toLink(): Link? {
        val url = value.trimEnd('。', '，', ',', '.', '；', ';', '！', '!', '）', ')', '】', ']', '》')
        return runCatching {
            val uri = URI(url)
            val host = uri.host?.lowercase() ?: return null
            if (uri.rawUserInfo != null || uri.port !in listOf(-1, 80, 443)) return null
            val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { decodeOrSelf(it.substringBefore('=')) to decodeOrSelf(it.substringAfter('=')) }
            Link(url, host, uri.path.orEmpty().split('/').filter { it.isNotEmpty() }, query, uri.fragment.orEmpty())
        }.getOrNull()
    }

    /**
     * Uses the first segment matching any name; returns null if it is absent or last.
     */
    private fun pathSegmentAfter(path: List<String>, vararg names: String): String? =
        path.indexOfFirst { it in names }.takeIf { it >= 0 }?.let { path.getOrNull(it + 1) }
}
