/*
 * Runs one download attempt by starting actualWorkers coroutines on the chunk I/O dispatcher, each
 * running runDownloadWorker with the shared counters, result arrays and in-flight map, while a
 * preemption job watches the same downloaded counter and in-flight chunks. After every worker
 * finishes, the attempt succeeds only if no fallback was flagged and every main-pool and elastic
 * chunk reported OK.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

internal class DownloadManagerRunTaskAllOk(private val actualWorkers: Int, private val fallback: AtomicBoolean, private val results: Array<ChunkResult?>, private val elasticResults: ConcurrentHashMap<String, ChunkResult>, private val nextIdx: AtomicInteger, private val mainPoolCount: Int, private val manager: DownloadManager, private val elasticAllocator: ElasticAllocator, private val inflightChunks: ConcurrentHashMap<String, InflightChunk>, private val chunkDir: File, private val partDigests: ConcurrentHashMap<String, String>, private val id: Long, private val rangeIgnoredCount: AtomicInteger, private val failReason: AtomicReference<String?>, private val chunkSize: Long, private val total: Long, private val sources: List<DownloadSource>, private val downloaded: AtomicLong, private val speedRecorder: DownloadManager.SpeedRecorder, private val task: Ref.ObjectRef<DownloadTaskEntity>, private val lastPersistAt: AtomicLong) {
    /**
     * Returns true only when every check below passes; workers write their outcomes into results
     * and elasticResults, which are read only after awaitAll.
     */
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        val workers = ArrayList<Deferred<Any?>>(actualWorkers)
        for (workerIndex in 0 until actualWorkers) {
            workers.add(
                scope.async(DownloadManager.chunkIoDispatcher) {
                    runDownloadWorker(
                        fallback, nextIdx, mainPoolCount, manager, elasticAllocator, workerIndex,
                        inflightChunks, chunkDir, partDigests, id,
                        elasticResults, rangeIgnoredCount, failReason, chunkSize, total, results,
                        sources, downloaded, speedRecorder, task, lastPersistAt, actualWorkers
                    )
                }
            )
        }
        // 抢占任务与工作协程并行运行，全部完成后取消
        val job = scope.launch(Dispatchers.IO) {
            manager.preemptJob(id, downloaded, inflightChunks, actualWorkers)
        }
        // If any worker throws, awaitAll rethrows it and the lines below do not run.
        workers.awaitAll()
        job.cancel()

        // A set fallback flag overrides the chunk results, so false is returned even if every
        // chunk is OK.
        if (fallback.get()) return false
        if (!results.all { it == ChunkResult.OK }) return false
        // An empty elastic map passes all(), so success then rests only on the main results array.
        return elasticResults.values.all { it == ChunkResult.OK }
    }
    }
