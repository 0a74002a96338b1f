/*
 * Downloads one task by ranges: a watchdog coroutine observes the shared inflight map and moved
 * counter while workerCount async workers on DownloadManager.chunkIoDispatcher run
 * downloadTrackWorker. All workers share nextIndex, the failure counters and one FileChannel. The
 * result is each worker's Unit once all finish, and the watchdog is cancelled whether they succeed
 * or throw.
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

/** 并行启动 workerCount 个分块下载协程，期间运行看门狗，结束或出错后取消看门狗。 */
internal suspend fun CoroutineScope.downloadTrackByRangesBlock(
    workerCount: Int,
    inflight: ConcurrentHashMap<String, InflightChunk>,
    manager: DownloadManager,
    id: Long,
    moved: AtomicLong,
    startedAt: Long,
    rangeIgnored: AtomicInteger,
    nextIndex: AtomicInteger,
    chunkCount: Int,
    perChunk: Long,
    total: Long,
    failed: AtomicInteger,
    preempted: AtomicInteger,
    channel: FileChannel,
    url: String,
    headers: Map<String, String>,
    onBytes: suspend (Long) -> Unit
): List<Unit> {
                // The watchdog is launched before any worker, so it covers them from the start.
                val watchdog = launch {
                    runWatchdog(
                        inflight = inflight, manager = manager, taskId = id, moved = moved,
                        startTime = startedAt, connections = workerCount
                    )
                }
                try {
                    // awaitAll rethrows the first worker failure, which still passes through
                    // finally before leaving.
                    return (0 until workerCount).map { w ->
                        async(DownloadManager.chunkIoDispatcher) {
                            downloadTrackWorker(
                                rangeIgnored, nextIndex, chunkCount, perChunk, total, w,
                                inflight, manager, id, failed, preempted, channel, url, headers, moved, onBytes
                            )
                        }
                    }.awaitAll()
                } finally {
                    watchdog.cancel()
                }
}
