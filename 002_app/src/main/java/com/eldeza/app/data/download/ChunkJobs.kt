/*
 * Runs one download worker that repeatedly claims the next chunk index from a counter shared with
 * other workers, skips chunks already in valid, and streams that chunk's byte range into the
 * shared file channel while holding an inflightLimiter permit. Each byte callback waits on the
 * speed limiter, adds to the shared downloaded total and reports progress while the task is
 * active. A finished chunk's SHA-256 goes into the part manifest and valid, and the first failing
 * result is stored in failure, which stops every worker sharing it.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.io.File
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.sync.withPermit

/**
 * 单个下载工作协程：依次领取并拉取尚未完成的 Range 分片。
 */
internal suspend fun DownloadManager.runChunkJobs(
    failure: AtomicReference<ChunkResult?>,
    next: AtomicInteger,
    chunkCount: Int,
    valid: ConcurrentHashMap<Int, String>,
    chunkSize: Long,
    total: Long,
    part: File,
    id: Long,
    task: DownloadTaskEntity,
    channel: FileChannel,
    headers: Map<String, String>,
    downloaded: AtomicLong,
) {
    // Every worker checks the same failure reference, so one failed chunk stops all workers before
    // they claim more work.
    workerLoop@ while (failure.get() == null) {
        if (!isTaskActive()) throw CancellationException("下载被取消")
        // getAndIncrement hands each worker a distinct index; with chunkCount 4, a worker that
        // receives 4 or higher stops.
        val idx = next.getAndIncrement()
        if (idx >= chunkCount) break
        // Chunks already confirmed by verifyDirectParts or another worker are not downloaded
        // again.
        if (valid.containsKey(idx)) continue
        val range = chunkRange(idx, chunkSize, total) ?: break@workerLoop
        val rangeStart = range.first
        val rangeEnd = range.last
        // A fresh digest per chunk makes the hash cover only this range.
        val chunkDigest = MessageDigest.getInstance("SHA-256")
        // Throttle state for persistProgressIfDue, kept separately for each chunk.
        val lastUi = AtomicLong(0L)
        val result = inflightLimiter.withPermit {
            downloader.downloadRangeToChannel(
                taskId = id,
                url = task.url,
                start = rangeStart,
                end = rangeEnd,
                channel = channel,
                headers = headers,
                null,
                onBytes = { n ->
                    speedLimiter.awaitAllow(n)
                    val raw = downloaded.addAndGet(n)
                    val cur = raw.coerceAtMost(total)
                    if (isTaskActive()) {
                        // cur is the shared byte count capped at total, so reported progress
                        // cannot pass total even if raw overshoots.
                        persistProgressIfDue(
                            id = id,
                            downloaded = cur,
                            total = total,
                            force = false,
                            lastAt = lastUi,
                        )
                        notifyProgress(id = id, fileName = task.fileName, downloaded = cur, total = total)
                    }
                },
                digest = chunkDigest,
            )
        }
        when (result) {
            ChunkResult.OK -> {
                val hash = chunkDigest.digest().toHexDigest()
                // Recording the hash lets verifyDirectParts recheck and reuse this chunk on a
                // later run.
                DirectPartManifest.appendDone(part, idx, hash)
                valid[idx] = hash
            }
            else -> {
                // compareAndSet keeps only the first failure; results from workers failing later
                // are dropped.
                failure.compareAndSet(null, result)
                break@workerLoop
            }
        }
    }
}
