/*
 * Orders files oldest first by comparing their last-modified timestamps in milliseconds.
 */
package com.eldeza.app.util

import java.io.File

/**
 * 按修改时间升序排列（时间越旧排越前）。
 */
internal class FileModifiedComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int =
        o1.lastModified().compareTo(o2.lastModified())
}
