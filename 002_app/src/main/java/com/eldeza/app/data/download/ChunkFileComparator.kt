/*
 * Orders chunk files numerically by the Long between "seg_" and the next underscore, so seg_10
 * sorts after seg_2; a non-numeric name throws.
 */
package com.eldeza.app.data.download

import kotlin.comparisons.compareValues

/** 分块文件按顺序号升序。 */
class ChunkFileComparator<T> : Comparator<java.io.File> {
    override fun compare(a: java.io.File, b: java.io.File): Int =
        compareValues(
            a.name.removePrefix("seg_").substringBefore('_').toLong(),
            b.name.removePrefix("seg_").substringBefore('_').toLong()
        )

}
