/*
 * Starts a fixed number of direct-write workers on the chunk I/O dispatcher and waits for all of
 * them. The workers share one counter, failure slot and channel, so chunks are divided as work
 * proceeds rather than assigned ahead of time.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.io.File
import java.nio.channels.FileChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private suspend fun CoroutineScope.runDirectMultiWorkers(
    workers: Int,
    failure: AtomicReference<ChunkResult?>,
    manager: DownloadManager,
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
): List<Unit> {
    // Sized to the worker count, with one Deferred per worker.
    val jobs = ArrayList<Deferred<Unit>>(workers)
    repeat(workers) {
        jobs +=
            async(DownloadManager.chunkIoDispatcher) {
                runDirectMultiJob(
                    failure = failure,
                    manager = manager,
                    next = next,
                    chunkCount = chunkCount,
                    valid = valid,
                    chunkSize = chunkSize,
                    total = total,
                    part = part,
                    id = id,
                    task = task,
                    channel = channel,
                    headers = headers,
                    downloaded = downloaded,
                )
            }
    }
    // awaitAll returns once every worker finishes, or rethrows the first exception from any of
    // them, such as a cancellation.
    return jobs.awaitAll()
}
