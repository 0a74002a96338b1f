/*
 * Runs one worker of a multi-worker ranged download. It claims chunk indices from the shared
 * nextIndex counter and downloads each byte range into the shared file channel while holding a
 * manager limiter permit. It records progress and outcomes in the shared atomics. While a chunk
 * runs it sits in the inflight map, where a watchdog can read it. The worker stops when indices
 * run out or once any worker has reported that Range was ignored.
 */
package com.eldeza.app.data.download

import com.eldeza.app.util.Log
import java.nio.channels.FileChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withPermit

/**
 * 单个 range worker：从任务队列领取 chunk 串行下载。
 * Range 被忽略时递增 rangeIgnored，之后所有 worker 不再领取新的 chunk。
 */
internal suspend fun CoroutineScope.downloadRangeWorker(
    chunkCount: Int,
    perChunk: Long,
    total: Long,
    workerIndex: Int,
    inflight: ConcurrentHashMap<String, InflightChunk>,
    manager: DownloadManager,
    id: Long,
    channel: FileChannel,
    url: String,
    headers: Map<String, String>,
    moved: AtomicLong,
    nextIndex: AtomicInteger,
    onBytes: suspend (Long) -> Unit,
    rangeIgnored: AtomicInteger,
    failed: AtomicInteger,
    preempted: AtomicInteger
) {
    while (true) {
        // This is checked before each claim, so no new chunk starts after any worker sees Range
        // ignored, though chunks already running go on.
        if (rangeIgnored.get() > 0) return
        val i = nextIndex.getAndIncrement()
        if (i >= chunkCount) return
        val s = i * perChunk
        // The end is inclusive and the last chunk is clamped to total: with total 10 and perChunk
        // 4, i=2 gives s=8 and e=min(12,10)-1=9, so size is 2.
        val e = kotlin.math.min(s + perChunk, total) - 1
        val key = "dash${i + 1}"
        val chunk = InflightChunk(start = s, size = (e - s + 1), worker = workerIndex)
        // The entry is visible to the watchdog until the finally block removes it, whatever the
        // outcome.
        inflight[key] = chunk
        try {
            // 每个分块最多 2 次尝试
            var attempt = 0
            while (true) {
                val result = try {
                    manager.inflightLimiter.withPermit {
                        manager.downloader.downloadRangeToChannel(
                            taskId = id,
                            url = url,
                            start = s,
                            end = e,
                            channel = channel,
                            headers = headers,
                            preempt = chunk.preempt,
                            chunkKey = s.toString(),
                            onBytes = { n ->
                                moved.addAndGet(n)
                                chunk.bytes.addAndGet(n)
                                onBytes(moved.get())
                            }
                        )
                    }
                } catch (err: CancellationException) {
                    // Cancellation is rethrown so it is not turned into a FAILED result and
                    // retried.
                    throw err
                } catch (err: Exception) {
                    Log.w(
                        "YunX-DL",
                        "dash track ${id} 分块${i + 1}/${chunkCount} 异常: ${err.message}"
                    )
                    com.eldeza.app.data.download.ChunkResult.FAILED
                }
                when (result) {
                    com.eldeza.app.data.download.ChunkResult.OK -> break
                    com.eldeza.app.data.download.ChunkResult.RANGE_IGNORED -> {
                        rangeIgnored.incrementAndGet()
                        break
                    }
                    else -> { /* retry */ }
                }
                // The second failure counts the chunk as failed and moves on, so each chunk gets
                // at most two attempts.
                if (++attempt >= 2) {
                    failed.incrementAndGet()
                    break
                }
                // The wait is 300 ms, since this runs only after the first failure, when attempt
                // is 1.
                delay(300L * attempt)
            }
        } finally {
            inflight.remove(key)
            // A chunk adds at most one to preempted, however many times it was preempted.
            if (chunk.preemptCount > 0) preempted.incrementAndGet()
        }
    }
}
