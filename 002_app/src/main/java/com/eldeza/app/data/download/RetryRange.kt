package com.eldeza.app.data.download

import java.io.File

/**
 * 一个分片的续传坐标：[start]~[end] 为该分片的字节范围，[file] 为其临时分块文件。
 */
internal data class RetryRange(val start: Long, val end: Long, val file: File)
