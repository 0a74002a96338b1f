package com.eldeza.app.data.download

import java.io.File

// Orders chunk files by the number between "seg_" and the next '_' in their names.
private class FinalChunkFileComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        // Compared as numbers, so seg_10_x sorts after seg_9_x. A name without a number there
        // makes toLong throw.
        val ao = a.name.removePrefix("seg_").substringBefore('_').toLong()
        val bo = b.name.removePrefix("seg_").substringBefore('_').toLong()
        return compareValues(ao, bo)
    }
}
