/*
 * Echoes each log line to standard output and appends it to a file in the app's files directory,
 * rotating about weekly into a single backup file. Every level method funnels into a synchronized
 * write, which timestamps the line, prints it, rotates if due and then appends. File errors are
 * swallowed. The segment start date is cached in memory and is recovered on first use from the
 * log's first-line date or its modification time.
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

/** Simple logger: writes to [logFile] and also prints each line to standard output. */
object Log {
    fun i(tag: String, msg: String) = write("I", tag, msg)
    fun d(tag: String, msg: String) = write("D", tag, msg)
    fun w(tag: String, msg: String) = write("W", tag, msg)
    fun e(tag: String, msg: String) = write("E", tag, msg)
    /**
     * The stack trace follows a newline, so one entry spans several file lines.
     */
    fun e(tag: String, msg: String, tr: Throwable) =
        write("E", tag, msg + "\n" + tr.stackTraceToString())

    private val logFile = File(AppContext.filesDir, "yunx-desktop.log")
    private val backupFile = File(AppContext.filesDir, "yunx-desktop.1.log")

    /** Start a new file once the segment start date is this many days before today. */
    private const val ROTATE_INTERVAL_DAYS = 7L

    /**
     * Null until the first write, and only changed while the lock on write is held.
     */
    private var segmentStart: LocalDate? = null

    @Synchronized
    private fun write(level: String, tag: String, msg: String) {
        val now = LocalDateTime.now()
        // The line starts with an ISO yyyy-MM-dd date, which detectSegmentStart later parses from
        // the first 10 characters.
        val line = "$now $level/$tag: $msg"
        println(line)
        runCatching {
            logFile.parentFile?.mkdirs()
            val date = now.toLocalDate()
            rotateIfNeeded(date)
            logFile.appendText(line + "\n")
        }
    }

    private fun rotateIfNeeded(today: LocalDate) {
        val start = segmentStart ?: detectSegmentStart(today).also { segmentStart = it }
        // Rotation happens once start plus 7 days is no longer after today, so a segment starting
        // on day 1 rotates on day 8.
        if (!start.plusDays(ROTATE_INTERVAL_DAYS).isAfter(today)) {
            if (logFile.isFile) {
                if (runCatching {
                        Files.move(logFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    }.isSuccess
                ) {
                    // If the move fails, segmentStart is left unchanged, so the next write retries
                    // the rotation.
                    segmentStart = today
                }
            } else {
                segmentStart = today
            }
        }
    }

    private fun detectSegmentStart(today: LocalDate): LocalDate {
        if (!logFile.isFile) return today
        val firstLine = runCatching {
            logFile.bufferedReader(Charsets.UTF_8).use { it.readLine() }
        }.getOrNull()
        if (firstLine != null) {
            val datePart = firstLine.take(10)
            val parsed = runCatching { LocalDate.parse(datePart) }.getOrNull()
            if (parsed != null) return parsed
        }
        // This fallback covers an unreadable file or a first line that does not begin with a date.
        return runCatching {
            Instant.ofEpochMilli(logFile.lastModified()).atZone(ZoneId.systemDefault()).toLocalDate()
        }.getOrElse { today }
    }
}
