/*
 * Runs a ranged download as parallel workers plus one watchdog coroutine, all in a caller-supplied
 * scope. Calling the instance starts the watchdog first, then one async worker for each index from
 * 0 until workerCount. The workers share the inflight map, the moved counter, the failed,
 * preempted and rangeIgnored counters, the file channel and the nextIndex counter, and the
 * watchdog sees the same map and counter. The call returns when every worker is done.
 */
package com.eldeza.app.data.download

import java.nio.channels.FileChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class DownloadTrackByRangesBody(
    private val workerCount: Int,
    private val inflight: java.util.concurrent.ConcurrentHashMap<String, InflightChunk>,
    private val manager: DownloadManager,
    private val id: Long,
    private val moved: AtomicLong,
    private val startedAt: Long,
    private val rangeIgnored: AtomicInteger,
    private val nextIndex: AtomicInteger,
    private val chunkCount: Int,
    private val perChunk: Long,
    private val total: Long,
    private val failed: AtomicInteger,
    private val preempted: AtomicInteger,
    private val channel: FileChannel,
    private val url: String,
    private val headers: Map<String, String>,
    private val onBytes: suspend (Long) -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<Unit> {
        // Launched before the workers so it is already running when the first worker starts;
        // nothing awaits its result.
        val watchdog =
            scope.launch {
                watchInflightChunks(
                    inflight = inflight,
                    manager = manager,
                    id = id,
                    moved = moved,
                    startedAt = startedAt,
                    workerCount = workerCount,
                )
            }
        try {
            val jobs =
                (0 until workerCount).map {
                    // Here it is the worker index passed as workerIndex, so with workerCount 3 the
                    // workers get 0, 1 and 2.
                    scope.async(DownloadManager.chunkIoDispatcher) {
                        downloadRangeWorker(
                            rangeIgnored = rangeIgnored,
                            nextIndex = nextIndex,
                            chunkCount = chunkCount,
                            perChunk = perChunk,
                            total = total,
                            workerIndex = it,
                            inflight = inflight,
                            manager = manager,
                            id = id,
                            failed = failed,
                            preempted = preempted,
                            channel = channel,
                            url = url,
                            headers = headers,
                            moved = moved,
                            onBytes = onBytes,
                        )
                    }
                }
            // awaitAll suspends until every worker completes, or throws once any worker fails;
            // with workerCount zero the list is empty and this returns at once.
            return jobs.awaitAll()
        } finally {
            // Being in finally, this stops the watchdog after normal completion, after awaitAll
            // throws and when the caller is cancelled.
            watchdog.cancel()
        }
    }
}
