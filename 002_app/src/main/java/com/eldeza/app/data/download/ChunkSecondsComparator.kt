/*
 * Orders DashMuxer.Mp4Writer chunks by their seconds value in ascending order, using
 * compareValues.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.download.DashMuxer.Mp4Writer.Chunk
import kotlin.comparisons.compareValues

internal class ChunkSecondsComparator : Comparator<Chunk> {
    override fun compare(a: Chunk, b: Chunk): Int = compareValues(a.seconds, b.seconds)
}
