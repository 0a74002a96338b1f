/*
 * Refines any chunk ordering with track as tie-breaker; wrapping ChunkSecondsComparator, chunks
 * with equal seconds end up in ascending track order.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.download.DashMuxer.Mp4Writer.Chunk
import kotlin.comparisons.compareValues

/** 先按 [base] 比，再按 track */
internal class ChunkTrackThenComparator(
    private val base: Comparator<Chunk>,
) : Comparator<Chunk> {
    override fun compare(a: Chunk, b: Chunk): Int {
        val c = base.compare(a, b)
        return if (c != 0) c else compareValues(a.track, b.track)
    }
}
