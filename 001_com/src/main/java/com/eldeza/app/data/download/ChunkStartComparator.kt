package com.eldeza.app.data.download

/** 按分片起始偏移排序 */
internal fun ChunkStartComparator(): Comparator<ChunkDebug> =
    compareBy<ChunkDebug> { it.start }
