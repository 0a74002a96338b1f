/*
 * Byte callback for each worker under elastic allocation. It waits on the speed limiter, then adds
 * to the chunk's diagnostic counter and the shared total. After that it updates speed stats, UI
 * progress and stored progress.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity

import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.update

/** 弹性分配下各 worker 的 onBytes：计速 / 推 UI / 写库 */
private class WorkerBytesCallback(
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
        // Clamped so that reported progress never exceeds total, even if the shared counter goes
        // past it.
        val cur = minOf(raw, total)
        // Both counters are already increased before this check, so an inactive task still
        // accumulates bytes but publishes nothing.
        if (!manager.isTaskActive()) return
        val sample = speedRecorder.onBytes(cur)
        // A non-null sample sets the allocator's recent speed and replaces this task's entry in
        // the stats map.
        if (sample != null) {
            elasticAllocator.recentSpeedBps = sample
            // With total 100000000, cur 40000000 and sample 2000000, the result is
            // 60000000*1000/2000000 = 30000. A zero sample gives -1.
            val etaSec = if (sample > 0L) ((total - cur) * 1000 / sample) else -1L
            manager._stats.update { it + (id to DownloadStats(sample, etaSec, actualWorkers)) }
        }
        manager.notifyProgress(id, task.element.fileName, cur, total)
        manager.persistProgressIfDue(id, cur, total, false, lastPersistAt)
    }
}
