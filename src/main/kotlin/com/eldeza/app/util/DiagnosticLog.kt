/*
 * Appends one JSON object per line to a diagnostic file, redacting addresses in the detail text,
 * and rotates to a single backup once the file grows too large.
 */
package com.eldeza.app.util

import com.eldeza.app.AppContext
import org.json.JSONObject
import java.io.File
import java.time.LocalDateTime

/**
 * 结构化诊断日志：每行一个 JSON（时间、级别、类别、事件名、详情），写在
 * `AppContext.filesDir/diagnostic.log`，超过 [MAX_BYTES] 时移为 `diagnostic.1.log`（只留 1 份）。
 * 详情里的地址按 [LogRedactor] 去掉查询串。[LogExporter] 把它与日志一起打包。
 */
object DiagnosticLog {
    /**
     * 2 MiB.
     */
    private const val MAX_BYTES = 2L * 1024 * 1024
    val file: File get() = File(AppContext.filesDir, "diagnostic.log")
    val backupFile: File get() = File(AppContext.filesDir, "diagnostic.1.log")

    fun event(category: String, name: String, detail: String) = write("I", category, name, detail)

    fun warn(category: String, name: String, detail: String) = write("W", category, name, detail)

    /**
     * Synchronized so that rotation and appends from different threads do not interleave.
     */
    @Synchronized
    private fun write(level: String, category: String, name: String, detail: String) {
        val line = JSONObject()
            .put("time", LocalDateTime.now().toString())
            .put("level", level)
            .put("category", category)
            .put("name", name)
            .put("detail", LogRedactor.text(detail))
            .toString()
        // A failed write is dropped: diagnostics never break the work they describe.
        runCatching {
            val target = file
            target.parentFile?.mkdirs()
            // The size is checked before appending, so the file can go past the limit by one line.
            // The old backup is deleted before the rename so that the rename can succeed.
            if (target.length() > MAX_BYTES) {
                backupFile.delete()
                target.renameTo(backupFile)
            }
            target.appendText(line + "\n")
        }
    }
}
