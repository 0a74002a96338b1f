/*
 * Parses Content-Range values such as "bytes 0-99/100" and checks a server's range against the one
 * requested. A "*" total becomes null.
 */
package com.eldeza.app.data.download

object HttpRangePolicy {
    data class ContentRange(val start: Long, val end: Long, val total: Long?)

    private val pattern = Regex("""bytes\s+(\d+)-(\d+)/(\d+|\*)""", RegexOption.IGNORE_CASE)

    fun parse(value: String?): ContentRange? {
        val match = pattern.matchEntire(value?.trim().orEmpty()) ?: return null
        val start = match.groupValues[1].toLongOrNull() ?: return null
        val end = match.groupValues[2].toLongOrNull() ?: return null
        val total = match.groupValues[3].takeIf { it != "*" }?.toLongOrNull()
        /**
         * Rejects inverted ranges and ends beyond the total: "bytes 0-99/100" passes, "bytes
         * 0-100/100" fails.
         */
        if (start < 0 || end < start || total != null && end >= total) return null
        return ContentRange(start, end, total)
    }

    fun matches(value: String?, requestedStart: Long, requestedEnd: Long?): Boolean {
        val range = parse(value) ?: return false
        if (range.start != requestedStart) return false
        return requestedEnd == null || range.end == requestedEnd
    }
}
