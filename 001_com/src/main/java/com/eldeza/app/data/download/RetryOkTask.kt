/*
 * Retries a list of byte ranges in parallel and reports whether every one succeeded. A shared
 * atomic index hands ranges out to worker coroutines. Each worker registers its range as in
 * flight, downloads it while holding the manager's limiter, and stores the part digest on success.
 * Every outcome goes into a shared results array, and the first failing range sets failReason.
 */
package com.eldeza.app.data.download

import com.talnoro.core.SourceRejected
import com.eldeza.app.data.db.DownloadTaskEntity
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Re-downloads the missing ranges with a pool of workers; yields true only
 * when every range finished with [ChunkResult.OK].
 */
internal class RetryOkTask(
    private val missing: List<RetryRange>,
    private val actualWorkers: Int,
    private val manager: DownloadManager,
    private val inflightChunks: ConcurrentHashMap<String, InflightChunk>,
    private val partDigests: ConcurrentHashMap<String, String>,
    private val id: Long,
    private val failReason: AtomicReference<String?>,
    private val sources: List<DownloadSource>,
    private val chunkSize: Long,
    private val downloaded: AtomicLong,
    private val total: Long?,
    private val task: Ref.ObjectRef<DownloadTaskEntity?>,
) {
    /**
     * Runs as an extension on CoroutineScope so that async starts child coroutines of the caller's
     * scope.
     */
    suspend operator fun CoroutineScope.invoke(): Boolean {
        val retryIdx = AtomicInteger(0)
        val results = arrayOfNulls<ChunkResult>(missing.size)
        // Never starts more workers than ranges: with 4 workers allowed and 2 missing ranges, 2
        // are started.
        val workers = List(minOf(actualWorkers, missing.size)) { workerIdx ->
            async(DownloadManager.chunkIoDispatcher) {
                // A worker stops taking ranges once the task is inactive, so later slots in
                // results stay null.
                while (manager.isTaskActive()) {
                    val idx = retryIdx.getAndIncrement()
                    if (idx >= missing.size) break
                    val range = missing[idx]
                    val cFile = range.file
                    // The end is inclusive, so a range from 0 to 1023 is 1024 bytes.
                    val chunkSizeVal = range.end - range.start + 1
                    val inflightKey = "retry@${range.start}"
                    val inflight = InflightChunk(range.start, chunkSizeVal, workerIdx)
                    // Registering the range here exposes its preempt flag and byte count to other
                    // code while the transfer runs.
                    inflightChunks[inflightKey] = inflight
                    val partDigest = manager.newPartDigest(cFile)
                    val result = try {
                        manager.inflightLimiter.acquire()
                        try {
                        val source = DownloadManager.sourceOf(sources, chunkSize, range.start)
                        manager.downloader.downloadChunk(
                            taskId = id,
                            url = source.url,
                            start = range.start,
                            end = range.end,
                            partFile = cFile,
                            headers = source.headers,
                            preempt = inflight.preempt,
                            onBytes = DownloadManager.chunkBlock(manager, inflight, downloaded, total, id, task),
                            chunkKey = inflight.start.toString(),
                            digest = partDigest,
                        )
                        } finally {
                            // The permit is released even when downloadChunk throws, so other
                            // workers are not blocked.
                            manager.inflightLimiter.release()
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the coroutine stops instead of recording the
                        // range as FAILED.
                        throw e
                    } catch (e: Exception) {
                        // SourceRejected escapes the worker and fails awaitAll; any other
                        // exception only marks this range FAILED.
                        if (e is SourceRejected) throw e
                        ChunkResult.FAILED
                    } finally {
                        // Runs on every path, including rethrows, so no in-flight entry is left
                        // behind.
                        inflightChunks.remove(inflightKey)
                    }
                    // A digest is saved only for a successful range that has one, keyed by the
                    // part file name.
                    if (result == ChunkResult.OK && partDigest != null) {
                        partDigests[cFile.name] = partDigest.digest().toHexDigest()
                    }
                    // A debug record is written only for ranges that were preempted at least once.
                    if (inflight.preemptCount > 0) {
                        DownloadDebugLog.record(
                            id, "抢占结果",
                            "分片=$inflightKey worker#$workerIdx " +
                                "结果=${result.name} 已收=${manager.diagSize(inflight.bytes.get())}/" +
                                "${manager.diagSize(inflight.size)} 用时=" +
                                "${inflight.elapsedMs / 1000}s 共抢占${inflight.preemptCount}次",
                        )
                    }
                    results[idx] = result
                    if (result != ChunkResult.OK) {
                        // compareAndSet keeps only the first failure reason.
                        failReason.compareAndSet(null, "区间 ${range.start}-${range.end} 重试仍失败")
                    }
                }
            }
        }
        workers.awaitAll()
        // Null slots from ranges that were never attempted count as failures. An empty missing
        // list starts no workers and yields true.
        return results.all { it == ChunkResult.OK }
    }
}
