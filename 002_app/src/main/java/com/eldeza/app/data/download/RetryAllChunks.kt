/*
 * Runs up to actualWorkers coroutines on the chunk I/O dispatcher over the missing ranges. They
 * share one index counter and one results array, and the function reports whether every slot holds
 * OK.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

/** Retries the missing ranges with parallel workers; returns true only if every range ended [ChunkResult.OK]. */
internal suspend fun DownloadManager.retryAllChunks(
    missing: List<RetryRange>,
    actualWorkers: Int,
    inflightChunks: ConcurrentHashMap<String, InflightChunk>,
    partDigests: ConcurrentHashMap<String, String>,
    taskId: Long,
    failReason: AtomicReference<String?>,
    sources: List<DownloadSource>,
    chunkSize: Long,
    downloaded: AtomicLong,
    total: Long?,
    task: Ref.ObjectRef<DownloadTaskEntity?>
): Boolean = coroutineScope {
    // This is a shared cursor: each worker claims the next range through getAndIncrement, so each
    // index goes to exactly one worker.
    val rRetryNext = AtomicInteger(0)
    // There is one slot per range. A slot stays null if its worker stopped because the task went
    // inactive, and a null slot counts as not OK.
    val rResults = arrayOfNulls<ChunkResult>(missing.size)
    // The worker count is capped by the range count. For example, 8 workers and 3 ranges start
    // only 3 coroutines.
    val rWorkers = List(
        minOf(actualWorkers, missing.size)
    ) { workerIdx ->
        async(DownloadManager.chunkIoDispatcher) {
            retryWorker(
                rRetryNext, missing, workerIdx,
                inflightChunks, partDigests,
                taskId, rResults, failReason,
                sources, chunkSize, downloaded,
                total, task
            )
        }
    }
    // All workers must finish before the results are read, or unfilled slots would be read as
    // failures.
    rWorkers.awaitAll()
    rResults.all { it == ChunkResult.OK }
}
