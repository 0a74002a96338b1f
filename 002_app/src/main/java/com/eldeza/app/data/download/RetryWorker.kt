/*
 * Loops one worker over the shared range list until the indices run out or the task stops. Each
 * claimed range is registered as inflight under a retry@start key. It is then downloaded through
 * the inflight limiter from the source covering its offset, and its digest is stored on success.
 * The outcome is written into the results slot that matches the range index.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

internal suspend fun DownloadManager.retryWorker(
    retryIdx: AtomicInteger,
    missing: List<RetryRange>,
    workerIdx: Int,
    inflightChunks: ConcurrentHashMap<String, InflightChunk>,
    partDigests: ConcurrentHashMap<String, String>,
    taskId: Long,
    retryOut: Array<ChunkResult?>,
    failReason: AtomicReference<String?>,
    sources: List<DownloadSource>,
    chunkSize: Long,
    downloaded: AtomicLong,
    total: Long?,
    task: Ref.ObjectRef<DownloadTaskEntity?>
) {
    while (isTaskActive()) {
        val idx = retryIdx.getAndIncrement()
        if (idx >= missing.size) break
        val rng = missing[idx]
        val rKey = "retry@${rng.start}"
        // The range end is inclusive. For example, start 100 and end 199 give a size of 100 bytes.
        val rInflight = InflightChunk(
            rng.start, rng.end - rng.start + 1, workerIdx
        )
        inflightChunks[rKey] = rInflight
        val rDigestAgg = newPartDigest(rng.file)
        val res = try {
            // The permit is acquired outside the inner try, so release runs only after a
            // successful acquire.
            inflightLimiter.acquire()
            try {
                val src = DownloadManager.sourceOf(sources, chunkSize, rng.start)
                downloader.downloadChunk(
                    taskId, src.url, rng.start, rng.end,
                    rng.file, src.headers, rInflight.preempt,
                    rDigestAgg, rInflight.start.toString(),
                    DownloadManager.chunkBlock(
                        this, rInflight, downloaded, total, taskId, task
                    )
                )
            } finally { inflightLimiter.release() }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown instead of being recorded as FAILED, so the scope can
            // cancel properly.
            throw ce
        } catch (e: Exception) {
            ChunkResult.FAILED
        } finally {
            // This runs on every path, including cancellation, so no retry entry stays in
            // inflightChunks.
            inflightChunks.remove(rKey)
        }
        // The digest is saved under the part file's name only when the download succeeded.
        if (res == ChunkResult.OK && rDigestAgg != null) {
            partDigests[rng.file.name] = rDigestAgg.digest().toHexDigest()
        }
        // A debug entry is logged only for ranges that were preempted at least once.
        if (rInflight.preemptCount > 0) {
            DownloadDebugLog.record(
                taskId, "抢占结果",
                "分片=$rKey worker#$workerIdx 结果=${res.name} " +
                    "已收=${diagSize(rInflight.bytes.get())}/${diagSize(rInflight.size)} " +
                    "用时=${rInflight.elapsedMs / 1000}s " +
                    "共抢占${rInflight.preemptCount}次"
            )
        }
        retryOut[idx] = res
        if (res != ChunkResult.OK) {
            // compareAndSet keeps the first failure reason and never overwrites an earlier one.
            failReason.compareAndSet(null, "区间 ${rng.start}-${rng.end} 重试仍失败")
        }
    }
}
