/*
 * Rechecks the chunks that the part manifest lists as done by hashing each chunk's byte range in
 * the part file, and keeps only chunks whose hash matches. Matching chunks go into valid, which
 * runChunkJobs uses to skip them, and their lengths add to verified for a verifying percentage.
 * The manifest is rewritten whenever entries were dropped.
 */
package com.eldeza.app.data.download

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.update

/**
 * 校验清单中已完成分片的哈希；只保留匹配的分片，不一致时重写清单。
 */
internal suspend fun DownloadManager.verifyDirectParts(
    part: File,
    chunkCount: Int,
    chunkSize: Long,
    total: Long,
    valid: ConcurrentHashMap<Int, String>,
    verified: AtomicLong,
    id: Long,
    connectionCount: Int,
) {
    val done = DirectPartManifest.readDone(part)
    var lastUi = -1
    for ((idx, hash) in done) {
        if (!isTaskActive()) throw CancellationException("下载被取消")
        // Manifest entries outside the current chunk count are ignored.
        if (idx !in 0 until chunkCount) continue
        val range = chunkRange(idx, chunkSize, total) ?: continue
        val len = range.last - range.first + 1L
        val actual = DirectPartManifest.hashRange(part, range.first, len)
        if (actual == hash) {
            valid[idx] = hash
            val v = verified.addAndGet(len)
            // Example: 25 verified bytes of 200 gives 12; stats are published only when this whole
            // percent changes.
            val p = (v * 100 / total).toInt().coerceIn(0, 100)
            if (p != lastUi) {
                lastUi = p
                _stats.update {
                    it + (
                        id to DownloadStats(
                            mergePercent = p,
                            verifying = true,
                            chunkCount = connectionCount,
                        )
                    )
                }
            }
        }
    }
    // The sizes differ when mismatched or out-of-range entries were skipped, so the manifest is
    // reduced to the matching chunks.
    if (valid.size != done.size) {
        DirectPartManifest.rewriteDone(part, valid)
    }
}
