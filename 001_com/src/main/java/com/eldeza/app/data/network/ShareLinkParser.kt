/*
 * Turns shared text into the first link's URL, or into a parsed cloud share, using LinkRecognizer.
 */
package com.eldeza.app.data.network

import com.talnoro.core.LinkRecognizer

object ShareLinkParser {
    val pan123Domains = listOf("123pan.com", "123pan.cn", "123684.com", "123865.com", "123912.com")

    fun urlFrom(text: String): String? =
        LinkRecognizer.links(text).firstOrNull()?.url

    /**
     * Returns null when no cloud share is recognized; platform names must exactly match a
     * SharePlatform constant, or valueOf throws.
     */
    fun parse(text: String): ParsedShare? =
        LinkRecognizer.cloud(text)?.let { match ->
            ParsedShare(match.id, match.password, SharePlatform.valueOf(match.platform))
        }
}
