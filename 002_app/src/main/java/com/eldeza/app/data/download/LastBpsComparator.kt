/*
 * Orders map entries by their chunk's lastBps, ascending; keys play no part.
 */
package com.eldeza.app.data.download

class LastBpsComparator<T> : Comparator<Map.Entry<T, InflightChunk>> {
    override fun compare(a: Map.Entry<T, InflightChunk>, b: Map.Entry<T, InflightChunk>): Int =
        compareValues(a.value.lastBps, b.value.lastBps)
}
