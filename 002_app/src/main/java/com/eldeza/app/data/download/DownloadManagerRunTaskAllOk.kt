/*
 * Runs a fixed set of chunk-download workers concurrently with a preemption watcher, then reports
 * whether every chunk finished OK. Workers below mainPoolCount claim sequential chunk indices from
 * the shared counter, while the rest ask the elastic allocator for an extra chunk sized by the
 * observed speed. Each worker downloads at most one chunk and records its result either in the
 * main results array or in the elastic map keyed by the index string. Those shared collections are
 * read only after all workers have completed, and a set fallback flag makes the whole run return
 * false.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * `runTask` 的 worker 启动 / 抢占监视 / 收集结果分块。
 * worker 异常捕获为 ChunkResult.OTHER，不在 scope 级取消兄弟 worker。
 */
internal suspend fun CoroutineScope.downloadManagerRunTaskAllOk(
    manager: DownloadManager,
    actualWorkers: Int,
    fallback: AtomicBoolean,
    results: Array<ChunkResult?>,
    elasticResults: ConcurrentHashMap<String, ChunkResult>,
    nextIdx: AtomicInteger,
    mainPoolCount: Int,
    elasticAllocator: ElasticAllocator?,
    inflightChunks: ConcurrentHashMap<String, InflightChunk>,
    chunkDir: File,
    partDigests: ConcurrentHashMap<String, String>,
    id: Long,
    rangeIgnoredCount: AtomicInteger,
    failReason: AtomicReference<String?>,
    chunkSize: Long,
    total: Long,
    sources: List<DownloadSource>,
    downloaded: AtomicLong,
    speedRecorder: DownloadManager.SpeedRecorder,
    task: Ref.ObjectRef<DownloadTaskEntity>,
    lastPersistAt: AtomicLong
): Boolean {
    val workerJobs = List(actualWorkers) { workerIdx ->
        async(DownloadManager.chunkIoDispatcher) downloadWorker@{
            // Range 探测降级 fallback 后，后续 worker 不再抢新分块。
            if (fallback.get()) return@downloadWorker ChunkResult.OTHER
            // With 6 workers and mainPoolCount 4, workers 0 to 3 take main indices from the
            // counter and workers 4 and 5 take elastic chunks.
            val idx = if (workerIdx < mainPoolCount) {
                val i = nextIdx.getAndIncrement()
                // The counter can run past the pool, so a worker with nothing to claim ends as OK
                // rather than as a failure.
                if (i >= mainPoolCount) return@downloadWorker ChunkResult.OK
                i
            } else {
                // A missing allocator or a null chunk also ends the worker as OK.
                elasticAllocator?.refillNextChunk(speedRecorder.observeBytesPerMs())?.id
                    ?: return@downloadWorker ChunkResult.OK
            }
            try {
                val r = manager.downloadOneChunk(
                    id = id,
                    idx = idx,
                    chunkDir = chunkDir,
                    chunkSize = chunkSize,
                    totalSize = total,
                    sources = sources,
                    downloadedAtomic = downloaded,
                    task = task,
                    speedRecorder = speedRecorder,
                    inflightChunks = inflightChunks,
                    partDigests = partDigests,
                    rangeIgnoredCount = rangeIgnoredCount,
                    failureReason = failReason,
                    totalChunksForStat = actualWorkers,
                    lastPersistAt = lastPersistAt
                )
                // Indices beyond the array belong to elastic chunks and go into the map instead.
                if (idx < results.size) results[idx] = r
                else elasticResults[idx.toString()] = r
                r
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so that it propagates instead of being recorded as a
                // chunk failure.
                throw ce
            } catch (t: Throwable) {
                // 单分块未捕获异常不使 [awaitAll] 抛出；[results] 与 elastic 侧记为 OTHER。
                if (idx < results.size) results[idx] = ChunkResult.OTHER
                else elasticResults[idx.toString()] = ChunkResult.OTHER
                ChunkResult.OTHER
            }
        }
    }
    val preemptJob = launch(Dispatchers.IO) {
        manager.preemptWatch(id, inflightChunks, downloaded, actualWorkers)
    }
    workerJobs.awaitAll()
    // The watcher is cancelled once all workers are done, so it does not keep running in the
    // caller's scope.
    preemptJob.cancel()
    if (fallback.get()) return false
    // Any unfilled null slot fails the check, while an empty elastic map passes.
    val mainPartsOk = results.all { it == ChunkResult.OK }
    val elasticOk = elasticResults.values.all { it == ChunkResult.OK }
    return mainPartsOk && elasticOk
}
