/*
 * Orders ChunkDebug values ascending by start; equal starts compare as zero.
 */
package com.eldeza.app.data.download

class DownloadManagerChunkDebugSnapshotComparator : Comparator<ChunkDebug> {
    override fun compare(a: ChunkDebug, b: ChunkDebug): Int =
        compareValues(a.start, b.start)
}
