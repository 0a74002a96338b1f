/*
 * Gathers the log, diagnostic and worker diagnostic files that exist into one timestamped ZIP and
 * returns it, or returns null when there is nothing to pack or packing fails.
 */
package com.eldeza.app.util

import com.eldeza.app.AppContext
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** 把日志、诊断日志与后台进程的诊断文件打成一个 ZIP，便于用户反馈问题。 */
object LogExporter {
    /** 阻塞执行；没有任何可导出的文件时返回 null。ZIP 放在 `AppContext.cacheDir/diagnostics`。 */
    fun exportDiagnosticZip(): File? {
        // Files that do not exist are dropped. listFiles returns null when the data folder cannot
        // be listed, which orEmpty turns into no worker files.
        val files = listOf(
            File(AppContext.filesDir, "yunx-desktop.log"),
            File(AppContext.filesDir, "yunx-desktop.1.log"),
            DiagnosticLog.file,
            DiagnosticLog.backupFile,
        ).filter { it.isFile } +
            AppContext.dataDir.listFiles { f -> f.isFile && f.name.matches(Regex("worker-diagnostics-.*\\.json")) }.orEmpty()
        if (files.isEmpty()) return null
        // The stamp has second precision, so two exports in the same second write the same file.
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        val zip = File(File(AppContext.cacheDir, "diagnostics").apply { mkdirs() }, "yunx-diagnostics-$stamp.zip")
        return runCatching {
            // Each entry is stored under the bare file name, with no folders.
            ZipOutputStream(zip.outputStream().buffered()).use { out ->
                files.forEach { f ->
                    out.putNextEntry(ZipEntry(f.name))
                    f.inputStream().use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
            zip
        }.onFailure {
            Log.e("YunX-Log", "诊断日志打包失败", it)
            zip.delete()
        }.getOrNull()
    }
}
