/*
 * Byte callback for chunk workers, following the same path as WorkerBytesCallback. It waits on the
 * limiter, updates the diagnostic and shared counters, then updates speed stats, sends the
 * notification and persists progress.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity

import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.update

/** 分片 worker 的 onBytes 回调（计速 / 推 UI / 写库）。 */
private class WorkerBytesCallbackNested(
    private val manager: DownloadManager,
    private val diag: InflightChunk,
    private val downloaded: AtomicLong,
    private val total: Long,
    private val speedRecorder: DownloadManager.SpeedRecorder,
    private val id: Long,
    private val task: Ref.ObjectRef<DownloadTaskEntity>,
    private val lastPersistAt: AtomicLong,
    private val elasticAllocator: ElasticAllocator,
    private val actualWorkers: Int
) {
    suspend operator fun invoke(bytes: Long) {
        manager.speedLimiter.awaitAllow(bytes)
        diag.bytes.addAndGet(bytes)
        val raw = downloaded.addAndGet(bytes)
        // Caps at total, so raw 1050 against a total of 1000 reports 1000.
        val cur = minOf(raw, total)
        // Skips stats, notification and persistence for an inactive task, although the counters
        // above already include these bytes.
        if (!manager.isTaskActive()) return
        val sample = speedRecorder.onBytes(cur)
        if (sample != null) {
            // Only ticks that yield a sample update the allocator speed and stats. Other ticks
            // only notify and persist.
            elasticAllocator.recentSpeedBps = sample
            // With total 500, cur 200 and sample 100, the result is (300*1000)/100 = 3000. If the
            // sample is 0, -1 is stored.
            val etaSec = if (sample > 0L) ((total - cur) * 1000 / sample) else -1L
            manager._stats.update { it + (id to DownloadStats(sample, etaSec, actualWorkers)) }
        }
        manager.notifyProgress(id, task.element.fileName, cur, total)
        manager.persistProgressIfDue(id, cur, total, false, lastPersistAt)
    }
}
