/*
 * Orders files by name alone, case-sensitively, without regard to their parent directories.
 */
package com.eldeza.app.util

import java.io.File

/**
 * 按文件名升序排列。
 */
internal class FileNameComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int =
        o1.name.compareTo(o2.name)
}
