/*
 * Loops until its scope is cancelled, each tick sampling the inflight chunks before asking for
 * preemption, which uses bytes moved and elapsed milliseconds since startTime.
 */
package com.eldeza.app.data.download

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Every 5 seconds samples the chunks in flight and lets the manager preempt slow ones.
internal suspend fun CoroutineScope.runWatchdog(
    inflight: ConcurrentHashMap<String, InflightChunk>,
    manager: DownloadManager,
    taskId: Long,
    moved: AtomicLong,
    startTime: Long,
    connections: Int
) {
    while (isActive) {
        delay(5000L)
        // Idle ticks, such as when no chunk is claimed, skip the manager entirely.
        if (inflight.isEmpty()) continue
        with(manager) {
            sampleInflightChunks(inflight)
            preemptSlowChunks(taskId, moved.get(), System.currentTimeMillis() - startTime, connections, inflight)
        }
    }
}
