/*
 * Worker coroutines claim byte ranges of one track by sharing an atomic counter, and each range is
 * written into the shared file channel while holding a permit from the manager's inflight limiter.
 * While a chunk downloads it sits in the shared inflight map, where the watchdog can see and
 * preempt it. Progress goes through onBytes into the chunk, the shared moved counter and addBytes.
 * Results are reported through shared atomics: rangeIgnored stops all workers, chunkFailed and
 * preemptTriggered count chunks.
 */
package com.eldeza.app.data.download

import com.eldeza.app.util.Log
import java.nio.channels.FileChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withPermit

// Claims chunks until none are left or the server ignores ranges; each chunk gets at most two attempts.
internal suspend fun downloadTrackWorker(
    rangeIgnored: AtomicInteger,
    nextIndex: AtomicInteger,
    chunkCount: Int,
    perChunk: Long,
    total: Long,
    workerIndex: Int,
    inflight: ConcurrentHashMap<String, InflightChunk>,
    manager: DownloadManager,
    taskId: Long,
    chunkFailed: AtomicInteger,
    preemptTriggered: AtomicInteger,
    channel: FileChannel?,
    trackUrl: String,
    headers: Map<String, String>,
    moved: AtomicLong,
    addBytes: suspend (Long) -> Unit
) {
    // This is checked before each claim, so after any worker reports RANGE_IGNORED, every worker
    // stops once its current chunk is done.
    while (rangeIgnored.get() <= 0) {
        val chunkIndex = nextIndex.getAndIncrement()
        // getAndIncrement hands out each index only once across workers.
        if (chunkIndex >= chunkCount) break
        val start = chunkIndex * perChunk
        // The last chunk may be shorter. With total 10000 and perChunk 4000, index 2 gives start
        // 8000 and end min(12000, 10000) - 1 = 9999, which is 2000 bytes.
        val end = min(start + perChunk, total) - 1L
        val chunkKey = "dash${chunkIndex + 1}"
        val chunk = InflightChunk(start = start, size = end - start + 1L, worker = workerIndex)
        inflight[chunkKey] = chunk
        try {
            var done = false
            for (attempt in 0 until 2) {
                if (done) break
                val result = try {
                    with(manager) {
                        inflightLimiter.withPermit {
                            // This chunkKey is the start offset as text, not the inflight map key.
                            downloader.downloadRangeToChannel(
                                taskId, trackUrl, start, end, channel!!, headers, chunk.preempt,
                                chunkKey = start.toString(),
                                onBytes = { written ->
                                    chunk.bytes.addAndGet(written)
                                    moved.addAndGet(written)
                                    addBytes(written)
                                }
                            )
                        }
                    }
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    // Cancellation is rethrown above. Any other exception is logged and counted as
                    // a failed attempt.
                    Log.w("YunX-DL", "dash track $taskId 分块${chunkIndex + 1}/$chunkCount 异常: ${e.message}")
                    ChunkResult.FAILED
                }
                when (result) {
                    ChunkResult.RANGE_IGNORED -> { rangeIgnored.incrementAndGet(); done = true }
                    ChunkResult.OK -> done = true
                    else -> {
                        // The wait is 300 ms after the first failure, with no wait after the last
                        // attempt.
                        if (attempt + 1 < 2) delay(300L * (attempt + 1))
                    }
                }
            }
            if (!done) chunkFailed.incrementAndGet()
        } finally {
            // This also runs on cancellation, so the inflight map never keeps a finished chunk.
            inflight.remove(chunkKey)
            if (chunk.preemptCount > 0) preemptTriggered.incrementAndGet()
        }
    }
}
