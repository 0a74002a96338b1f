/*
 * Same throttle, count and persist path as StreamChunkProgress, but it sends no progress
 * notification and needs no task entity.
 */
package com.eldeza.app.data.download

import java.util.concurrent.atomic.AtomicLong

internal class StreamChunkProgressSimple(
    private val manager: DownloadManager,
    private val downloaded: AtomicLong,
    private val id: Long,
    private val streamLastAt: AtomicLong,
) {
    suspend operator fun invoke(bytes: Long) {
        // Suspends until the speed limiter allows these bytes, so counting lags behind the
        // throttle.
        manager.speedLimiter.awaitAllow(bytes)
        val newBytes = downloaded.addAndGet(bytes)
        if (!manager.isTaskActive()) return
        manager.persistProgressIfDue(id, newBytes, 0L, false, streamLastAt)
    }
}
