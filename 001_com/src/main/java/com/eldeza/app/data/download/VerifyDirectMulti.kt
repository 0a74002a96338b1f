/*
 * Re-reads every chunk of the finished part file and compares its SHA-256 with the recorded hash.
 * It reports verifying progress as it goes and finally checks the file length.
 */
package com.eldeza.app.data.download

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.update

private suspend fun verifyDirectMulti(
    chunkCount: Int,
    manager: DownloadManager,
    chunkSize: Long,
    total: Long,
    valid: ConcurrentHashMap<Int, String>,
    part: File,
    id: Long,
    workers: Int,
) {
    var verifiedBytes = 0L
    var lastReportedProgress = -1
    for (i in 0 until chunkCount) {
        if (!manager.isTaskActive()) throw CancellationException("下载被取消")
        val range = manager.chunkRange(i, chunkSize, total)
            ?: error("直写分片区间异常：$i")
        // Every chunk must have a recorded hash; a gap stops verification with an error.
        val expectedHash = valid[i]
            ?: error("直写分片缺少校验记录：$i")
        val len = range.last - range.first + 1
        val hash = DirectPartManifest.hashRange(part, range.first, len)
            ?: error("直写文件读取失败（分片 $i）")
        if (hash != expectedHash) {
            error("直写文件校验失败（分片 $i，已保留临时文件可重试）")
        }
        verifiedBytes += len
        // For example, with total 200, a first 30-byte chunk gives 15; stats change only when the
        // whole percent changes.
        val percent = (verifiedBytes * 100 / total).toInt().coerceIn(0, 100)
        if (percent != lastReportedProgress) {
            lastReportedProgress = percent
            manager._stats.update {
                it + (id to DownloadStats(0L, 0L, workers, percent, verifying = true))
            }
        }
    }
    // This also rejects a file longer than total, which the per-range hashes cannot detect.
    if (part.length() != total) {
        error("直写文件大小校验失败：期望 $total 字节，实际 ${part.length()} 字节")
    }
}
