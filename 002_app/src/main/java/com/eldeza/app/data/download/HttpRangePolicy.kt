/*
 * Parses a Content-Range value such as "bytes 0-499/1000" into start, end and an optional total
 * ("*" gives null), and checks that a response covers the requested range. A reversed range, or an
 * end at or beyond the total, yields null.
 */
package com.eldeza.app.data.download

/** Parses and checks HTTP Content-Range response values. */
object HttpRangePolicy {
    data class ContentRange(val start: Long, val end: Long, val total: Long?)

    private val pattern = Regex("""bytes\s+(\d+)-(\d+)/(\d+|\*)""", RegexOption.IGNORE_CASE)

    fun parse(value: String?): ContentRange? {
        /**
         * The whole trimmed string must match, ignoring case; a null value becomes empty and
         * fails.
         */
        val match = pattern.matchEntire(value.orEmpty().trim()) ?: return null
        val start = match.groupValues[1].toLongOrNull() ?: return null
        val end = match.groupValues[2].toLongOrNull() ?: return null
        val totalToken = match.groupValues[3]
        /**
         * A total too large for Long becomes null, the same as "*".
         */
        val total = totalToken.takeIf { it != "*" }?.toLongOrNull()
        if (start < 0 || end < start || (total != null && end >= total)) return null
        return ContentRange(start, end, total)
    }

    /**
     * An unparseable value returns false, and a null requestedEnd checks only the start, so an
     * open-ended request accepts any end.
     */
    fun matches(value: String?, requestedStart: Long, requestedEnd: Long?): Boolean {
        val actual = parse(value) ?: return false
        if (actual.start != requestedStart) return false
        return requestedEnd == null || actual.end == requestedEnd
    }
}
