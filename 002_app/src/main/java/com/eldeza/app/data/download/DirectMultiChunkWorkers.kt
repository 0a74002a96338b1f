/*
 * Starts a fixed number of concurrent coroutines on the manager's chunk I/O dispatcher, and each
 * one runs the manager's chunk-job loop. Every worker gets the same shared counter, hash map, byte
 * counter, channel and failure holder. Any coordination between workers therefore happens only
 * through those shared objects inside runChunkJobs.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.io.File
import java.nio.channels.FileChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal class DirectMultiChunkWorkers(
    private val manager: DownloadManager,
    private val next: AtomicInteger,
    private val chunkCount: Int,
    private val valid: ConcurrentHashMap<Int, String>,
    private val chunkSize: Long,
    private val total: Long,
    private val part: File,
    private val id: Long,
    private val task: DownloadTaskEntity,
    private val channel: FileChannel,
    private val headers: Map<String, String>,
    private val downloaded: AtomicLong,
    private val workers: Int,
    private val failure: AtomicReference<ChunkResult?>,
) {
    suspend operator fun invoke(): List<Unit> =
            coroutineScope {
                // One async job per worker. If workers is zero, the list is empty and awaitAll
                // returns an empty list at once, so no chunk is fetched.
                val jobs = List(workers) {
                    async(DownloadManager.chunkIoDispatcher) {
                        manager.runChunkJobs(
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
                            failure = failure,
                        )
                    }
                }
                // Inside coroutineScope, a worker that throws cancels its siblings and the
                // exception is rethrown here. The result holds one Unit per worker.
                jobs.awaitAll()
            }
}
