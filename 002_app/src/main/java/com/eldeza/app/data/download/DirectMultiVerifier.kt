/*
 * Re-reads the part file one chunk range at a time and hashes each range. Each hash is compared
 * with the one recorded in valid for that index, and the first mismatch, missing record or
 * unreadable range fails with an error. While it runs, it publishes a verifying percentage into
 * the manager's stats flow, and it ends with a check that the whole file length equals total.
 */
package com.eldeza.app.data.download

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.update

internal class DirectMultiVerifier(
    private val manager: DownloadManager,
    private val chunkCount: Int,
    private val chunkSize: Long,
    private val total: Long,
    private val valid: ConcurrentHashMap<Int, String>,
    private val part: File,
    private val id: Long,
    private val workers: Int,
) {
    suspend operator fun invoke() {
            var verifyDone = 0L
            var lastVerifyPct = -1
            for (index in 0 until chunkCount) {
                // Checked before each chunk, so a stopped task ends verification between chunks
                // instead of hashing the rest.
                if (!manager.isTaskActive()) {
                    throw CancellationException("下载被取消")
                }
                val chunk = manager.chunkRange(index, chunkSize, total)
                    ?: error("直写分片区间异常：$index")
                val expected = valid[index] ?: error("直写分片缺少校验记录：$index")
                // Chunk bounds are inclusive. For example, first 0 and last 1023 give a length of
                // 1024 bytes.
                val actual =
                    DirectPartManifest.hashRange(part, chunk.first, chunk.last - chunk.first + 1L)
                        ?: error("直写文件读取失败（分片 $index）")
                if (actual != expected) {
                    error("直写文件校验失败（分片 $index，已保留临时文件可重试）")
                }
                verifyDone += chunk.last - chunk.first + 1L
                // Cumulative bytes over total. For example, 250 of 1000 gives 25, clamped to
                // 0..100.
                val pct = (verifyDone * 100 / total).toInt().coerceIn(0, 100)
                // Stats are published only when the whole percent changes, so there are at most
                // about 101 updates whatever chunkCount is.
                if (pct != lastVerifyPct) {
                    lastVerifyPct = pct
                    manager._stats.update {
                        it + (
                            id to DownloadStats(
                                mergePercent = pct,
                                verifying = true,
                                chunkCount = workers,
                            )
                            )
                    }
                }
            }
            // The hashes cover only the chunk ranges, so trailing extra bytes would pass the loop.
            // This length check catches them.
            if (part.length() != total) {
                error("直写文件大小校验失败：期望 $total 字节，实际 ${part.length()} 字节")
            }
        }
}
