/*
 * Prints each log line to standard output and appends it to a file, moving that file into one
 * backup after each seven-day segment. All level methods funnel into the synchronized write, so
 * segmentStart and the file move change under one lock. The segment start is read lazily from the
 * existing file on the first write, then cached.
 */
package com.eldeza.app.util

import com.eldeza.app.AppContext
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.io.appendText
import kotlin.io.bufferedReader
import kotlin.io.use

/**
 * 桌面端日志：输出到 stdout 并追加写入日志文件（每 ROTATE_INTERVAL_DAYS 天将日志移为备份、仅保留 1 份备份）。
 */
object Log {
    private val logFile = File(AppContext.filesDir, "yunx-desktop.log")
    private val backupFile = File(AppContext.filesDir, "yunx-desktop.1.log")
    private const val ROTATE_INTERVAL_DAYS = 7L
    private var segmentStart: LocalDate? = null

    /** 记录调试信息（DEBUG）。 */
    fun d(tag: String, msg: String) = write("D", tag, msg)

    /** 记录信息（INFO）。 */
    fun i(tag: String, msg: String) = write("I", tag, msg)

    /** 记录警告（WARN）。 */
    fun w(tag: String, msg: String) = write("W", tag, msg)

    /** 记录错误（ERROR）。 */
    fun e(tag: String, msg: String) = write("E", tag, msg)

    /** 记录带异常堆栈的错误（ERROR）。 */
    fun e(tag: String, msg: String, tr: Throwable) =
        write("E", tag, "$msg\n${tr.stackTraceToString()}")

    @Synchronized
    private fun write(level: String, tag: String, msg: String) {
        val time = LocalDateTime.now()
        val line = "$time $level/$tag: $msg"
        println(line)
        // File errors are swallowed here, so callers never see an exception and stdout still gets
        // the line.
        runCatching {
            logFile.parentFile?.mkdirs()
            val date = time.toLocalDate()
            rotateIfNeeded(date)
            logFile.appendText(line + "\n")
        }
    }

    /**
     * 若当前段已超过 ROTATE_INTERVAL_DAYS 天，则将 logFile 移为 backupFile 并开始新段。
     */
    private fun rotateIfNeeded(date: LocalDate) {
        val start = segmentStart ?: readSegmentStart(date).also { segmentStart = it }
        // With a start on the 1st, writes return here through the 7th; from the 8th on, rotation
        // proceeds.
        if (start.plusDays(ROTATE_INTERVAL_DAYS).isAfter(date)) return
        // There is nothing to move, so a new segment just begins at today's date.
        if (!logFile.isFile) {
            segmentStart = date
            return
        }
        val moved = runCatching {
            Files.move(logFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            true
        }.getOrElse { false }
        // A failed move keeps the old start, so the next write retries rotation.
        if (moved) segmentStart = date
    }

    /** 读取日志首行日期作为当前段起始，否则用 lastModified，再否用传入的日期。 */
    private fun readSegmentStart(date: LocalDate): LocalDate {
        if (!logFile.isFile) return date
        // Lines begin with LocalDateTime's ISO form, so the first ten characters are a yyyy-MM-dd
        // date.
        runCatching {
            logFile.bufferedReader().use { it.readLine() }
        }.getOrNull()?.let { firstLine ->
            runCatching { LocalDate.parse(firstLine.take(10)) }.getOrNull()?.let { return it }
        }
        return runCatching {
            Instant.ofEpochMilli(logFile.lastModified())
                .atZone(ZoneId.systemDefault()).toLocalDate()
        }.getOrElse { date }
    }
}
