/*
 * Every five seconds while the scope is active, samples the shared inflight chunks and asks the
 * manager to preempt slow ones. It passes the total bytes moved and the time elapsed since
 * startedAt.
 */
package com.eldeza.app.data.download

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** 在多流 range 下载期间周期采样慢分块，必要时触发 preempt。 */
internal suspend fun CoroutineScope.watchInflightChunks(
    inflight: ConcurrentHashMap<String, InflightChunk>,
    manager: DownloadManager,
    id: Long,
    moved: AtomicLong,
    startedAt: Long,
    workerCount: Int
) {
    while (isActive) {
        delay(5000)
        // Skips the pass when no chunk is currently registered.
        if (inflight.isEmpty()) continue
        manager.sampleInflightChunks(inflight)
        manager.preemptSlowChunks(
            trackId = id,
            totalBytes = moved.get(),
            elapsedMs = System.currentTimeMillis() - startedAt,
            activeWorkers = workerCount,
            inflight = inflight
        )
    }
}
