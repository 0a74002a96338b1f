/*
 * Parses ed2k links into a lowercase type plus pipe-separated segments, and exposes the name and
 * size of "file" links; any other input yields false, an empty name or -1.
 */
package com.eldeza.app.data.download

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
object Ed2kLink {

    private const val SCHEME = "ed2k://"
    private const val MAX_NAME_CHARS = 80
    private val BLANK_CHARS = "[\\r\\n\\t]+".toRegex()

    fun isEd2k(url: String): Boolean = parts(url)?.first == "file"

    fun fileName(url: String): String {
        val (type, segments) = parts(url) ?: return ""
        if (type != "file") return ""
        return segments.getOrElse(1) { "" }
            .replace(BLANK_CHARS, " ")
            .trim()
            .take(MAX_NAME_CHARS)
    }

    fun fileSize(url: String): Long {
        val (type, segments) = parts(url) ?: return -1L
        if (type != "file") return -1L
        // Only a positive whole number counts as a size; "0" or "abc" returns -1.
        return segments.getOrNull(2)?.trim()?.toLongOrNull()?.takeIf { it > 0L } ?: -1L
    }

    private fun parts(url: String): Pair<String, List<String>>? {
        val trimmed = url.trim()
        if (trimmed.length <= SCHEME.length) return null
        if (!trimmed.regionMatches(0, SCHEME, 0, SCHEME.length, ignoreCase = true)) return null
        val segments = trimmed.substring(SCHEME.length).split('|').filter { it.isNotEmpty() }
        val type = segments.firstOrNull().orEmpty().lowercase()
        return type to segments
    }
}
