/*
 * Maps share platforms to their root domains and checks hosts and page URLs against those roots.
 * domains feeds domainMatches, and allowedPage builds on domainMatches. bearer and c139Cookie both
 * clean credential strings with unquote and apply the same limits on length and characters.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.network.SharePlatform
import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import java.util.Locale
import org.json.JSONTokener

/** 平台站点、登录凭据的判定与整理。 */
internal object OrbLoginPolicy {
    fun domains(
        share: SharePlatform?,
        fallback: String,
    ): List<String> = when (share) {
        SharePlatform.PAN123 -> ShareLinkParser.pan123Domains
        SharePlatform.C139 -> listOf("139.com", "10086.cn")
        SharePlatform.XUNLEI -> listOf("xunlei.com")
        SharePlatform.PAN115 -> listOf("115.com", "115cdn.com", "115rc.com")
        SharePlatform.LANZOU -> listOf("woozooo.com")
        else -> listOf(fallback.removePrefix("www."))
    }

    fun domainMatches(
        host: String,
        roots: List<String>,
    ): Boolean {
        // Leading dots and case are normalised on the host only, so the roots must already be
        // lowercase to match.
        val current = host.trimStart('.').lowercase(Locale.ROOT)
        // The suffix test needs a dot boundary: "x.115.com" matches root "115.com", but "x115.com"
        // does not.
        return roots.any { current == it || current.endsWith(".$it") }
    }

    /** 仅接受业务站点的 HTTPS 页面；不携带嵌入认证信息。 */
    fun allowedPage(
        url: String,
        roots: List<String>,
    ): Boolean = runCatching {
        // A malformed URL throws and ends as false through getOrDefault, and a missing host is
        // treated as empty.
        val uri = URI(url)
        uri.scheme == "https" &&
            uri.userInfo == null &&
            domainMatches(uri.host.orEmpty(), roots)
    }.getOrDefault(false)

    /** 去除最多两层 JSON 字符串引号。 */
    private fun unquote(value: String): String {
        var output = value.trim()
        // Two passes undo double JSON encoding: "\"abc\"" becomes "abc", then abc. Non-string or
        // invalid JSON leaves the value unchanged.
        repeat(2) {
            if (output.startsWith('"')) {
                output = runCatching { JSONTokener(output).nextValue() as? String ?: output }.getOrDefault(output)
            }
        }
        return output.trim()
    }

    /**
     * Keys are tried in this order, and the first value that passes the checks wins. A value that
     * is blank, longer than 16384 characters, or contains a control character, space or DEL is
     * skipped.
     */
    fun bearer(values: Map<String, String>): String? = listOf("authorToken", "token", "accessToken", "authorization").firstNotNullOfOrNull { name ->
        unquote(values[name].orEmpty()).let { value ->
            (if (value.startsWith("Bearer ", true)) value.substring(7).trim() else value)
                .takeIf {
                    it.isNotBlank() &&
                        it.length <= 16_384 &&
                        "[\\x00-\\x20\\x7f]".toRegex().find(it) == null
                }
        }
    }

    /** 用首个可解码为三段的 Basic 凭据替换 Cookie 中的 authorization 项。 */
    fun c139Cookie(
        cookie: String,
        values: Map<String, String>,
    ): String {
        val current = cookie.split(';')
            .firstOrNull { it.trim().startsWith("authorization=", true) }
            ?.substringAfter('=')
            .orEmpty()
        // Candidates in priority order are the existing cookie value, then the lowercase map key,
        // then the capitalised one.
        return listOf(current, values["authorization"].orEmpty(), values["Authorization"].orEmpty())
            .firstNotNullOfOrNull { candidate ->
                unquote(candidate)
                    .let { if ('%' in it) runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) else it }
                    .let { if (it.startsWith("Basic ", true)) it.substring(6).trim() else it }
                    .takeIf {
                        it.isNotBlank() &&
                            it.length <= 16_384 &&
                            "[\\x00-\\x20\\x7f]".toRegex().find(it) == null
                    }
                    ?.let { value ->
                        runCatching {
                            // The decoded text needs three non-blank parts. With limit 3,
                            // "a:b:c:d" splits as a, b and "c:d". Bad Base64 moves on to the next
                            // candidate. The encoded value is what gets kept.
                            String(Base64.getDecoder().decode(value), Charsets.UTF_8).split(":", limit = 3)
                        }
                            .getOrNull()
                            ?.takeIf { parts -> parts.size == 3 && parts.none(String::isBlank) }
                            ?.let { value }
                    }
            }?.let { authorization ->
                (cookie.split(';').filter {
                    // Blank segments and every existing authorization segment are dropped, and the
                    // chosen value is appended last. If no candidate qualifies, the cookie is
                    // returned unchanged.
                    it.isNotBlank() && !it.trim().startsWith("authorization=", true)
                } + "authorization=Basic $authorization").joinToString("; ")
            } ?: cookie
    }
}
