/*
 * Orders map entries by the lastBps of their InflightChunk values, lowest first, ignoring the
 * keys.
 */
package com.eldeza.app.data.download

import java.util.Comparator

import kotlin.comparisons.compareValues

class SlowChunkComparator<T> : Comparator<Map.Entry<*, InflightChunk>> {
    override fun compare(first: Map.Entry<*, InflightChunk>, second: Map.Entry<*, InflightChunk>): Int {
        // Equal speeds, e.g. 120 versus 120, give 0, so a stable sort keeps their existing order.
        return compareValues(first.value.lastBps, second.value.lastBps)
    }
}
