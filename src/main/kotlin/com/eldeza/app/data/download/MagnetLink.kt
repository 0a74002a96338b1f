/*
 * Recognises magnet links by their prefix plus an xt parameter starting with urn:btih:,
 * case-insensitively, and reads the dn name. Both public functions trim the input and share
 * params, which splits the text after magnet:? on &.
 */
package com.eldeza.app.data.download

import java.net.URLDecoder

/** 磁力链接（`magnet:?xt=urn:btih:…`）的识别与显示名。 */
object MagnetLink {

    private const val PREFIX = "magnet:?"

    fun isMagnet(url: String): Boolean {
        val t = url.trim()
        return t.startsWith(PREFIX, ignoreCase = true) && params(t).any { (k, v) ->
            k.equals("xt", ignoreCase = true) && v.startsWith("urn:btih:", ignoreCase = true)
        }
    }

    /** `dn=` 参数（URL 解码后）；没有时为空串。 */
    fun displayName(url: String): String {
        val t = url.trim()
        if (!t.startsWith(PREFIX, ignoreCase = true)) return ""
        val raw = params(t).firstOrNull { it.first.equals("dn", ignoreCase = true) }?.second ?: return ""
        return runCatching { URLDecoder.decode(raw, Charsets.UTF_8) }.getOrDefault(raw).trim()
    }

    private fun params(link: String): List<Pair<String, String>> =
        link.substring(PREFIX.length).split('&').mapNotNull { part ->
            val eq = part.indexOf('=')
            // Parts with no = or with an empty name are dropped; a value keeps any further =
            // characters.
            if (eq <= 0) null else part.substring(0, eq) to part.substring(eq + 1)
        }
}
