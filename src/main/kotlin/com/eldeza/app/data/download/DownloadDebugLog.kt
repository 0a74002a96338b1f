/*
 * Keeps one debug log file per download task, appending a timestamped line per event and halving
 * the file once it grows past its size cap. record, lines, clear and exportToFile are all
 * synchronized on the object, so a trim that rewrites a file never interleaves with an append,
 * read or export of that file. Every file operation sits inside runCatching: record and
 * exportToFile only log a warning, lines falls back to an empty list and clear ignores errors, so
 * logging never throws into download code. exportToFile joins a task header, environmentSnapshot
 * and the raw log into one timestamped file.
 */
package com.eldeza.app.data.download

import com.eldeza.app.AppContext
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.util.Log
import java.io.File
import java.net.NetworkInterface
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * 每个下载任务的调试日志：按任务 id 写入 `files/download-logs/<id>.log`，
 * 超过 [MAX_LOG_BYTES] 时只保留后半部分（环形）。[exportToFile] 把任务信息、运行环境和日志
 * 导出成一个文件，供用户反馈问题。
 */
object DownloadDebugLog {

    private const val TAG = "YunX-DL"
    /**
     * Cap of 512 KiB (524,288); record trims once the file length is above it.
     */
    private const val MAX_LOG_BYTES = 512L * 1024
    private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    private val logDir: File get() = File(AppContext.filesDir, "download-logs")

    private fun logFile(id: Long) = File(logDir, "$id.log")

    /** 桌面端下载日志始终记录。 */
    fun isEnabled(): Boolean = true

    /** 记一条事件。 */
    @Synchronized
    fun record(id: Long, event: String, detail: String) {
        runCatching {
            val file = logFile(id)
            file.parentFile?.mkdirs()
            // Each event is one line of timestamp, bracketed event name and detail; a detail
            // holding newlines spans several lines.
            file.appendText("${LocalDateTime.now().format(TIME)} [$event] $detail\n")
            if (file.length() > MAX_LOG_BYTES) {
                val text = file.readText()
                // Keeps the second half of the text and drops the partial line at the cut, so the
                // file starts on a whole entry; e.g. a 600,000-character log keeps everything
                // after the first newline past index 300,000. If the kept half has no newline,
                // substringAfter returns the half unchanged.
                file.writeText(text.substring(text.length / 2).substringAfter('\n'))
            }
        }.onFailure { Log.w(TAG, "下载日志写入失败：${it.message}") }
    }

    /** 任务日志的各行（调试页显示）；没有日志时为空。 */
    @Synchronized
    fun lines(id: Long): List<String> = runCatching { logFile(id).readLines() }.getOrDefault(emptyList())

    /** 删除任务的日志（任务被移除时）。 */
    @Synchronized
    fun clear(id: Long) {
        runCatching { logFile(id).delete() }
    }

    /** 当前网络接口及地址的摘要，用于发现网络切换。 */
    fun networkSignature(): String = runCatching {
        // Only interfaces that are up and not loopback count; sorting interfaces by name and
        // addresses as text keeps the string stable, so two calls on an unchanged network compare
        // equal. Any exception gives an empty string.
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .sortedBy { it.name }
            .joinToString(";") { nic ->
                nic.name + "=" + nic.inetAddresses.toList().map { it.hostAddress }.sorted().joinToString(",")
            }
    }.getOrDefault("")

    /** 运行环境快照：系统、Java、内存、网络。 */
    fun environmentSnapshot(): String {
        val rt = Runtime.getRuntime()
        // Heap shows used and max memory shifted right by 20, i.e. whole MiB; e.g. 300,000,000
        // bytes prints as 286.
        return "os=${System.getProperty("os.name")} ${System.getProperty("os.arch")} " +
            "java=${System.getProperty("java.version")} " +
            "heap=${(rt.totalMemory() - rt.freeMemory()) shr 20}/${rt.maxMemory() shr 20}MB " +
            "cpus=${rt.availableProcessors()} net=[${networkSignature()}]"
    }

    /** 把任务信息、环境与该任务的日志导出到 `files/exports`，返回导出的文件；失败返回 null。 */
    @Synchronized
    fun exportToFile(task: DownloadTaskEntity): File? = runCatching {
        val dir = File(AppContext.filesDir, "exports").also { it.mkdirs() }
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        val out = File(dir, "download-${task.id}-$stamp.log")
        // A task without a log file still exports the header and environment lines, followed by
        // nothing.
        val log = logFile(task.id).takeIf { it.isFile }?.readText().orEmpty()
        out.writeText(
            buildString {
                appendLine("任务 #${task.id} ${task.fileName}")
                appendLine("状态=${task.status} 已下载=${task.downloadedSize}/${task.totalSize} 保存=${task.savePath}")
                appendLine("环境 ${environmentSnapshot()}")
                appendLine("----")
                append(log)
            },
        )
        out
    }.onFailure { Log.w(TAG, "导出下载日志失败：${it.message}") }.getOrNull()
}
