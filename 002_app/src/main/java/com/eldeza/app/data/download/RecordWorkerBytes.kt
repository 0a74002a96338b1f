/*
 * Handles one block of bytes read by a worker. It waits on the speed limiter, then adds the bytes
 * to the chunk's and the task's counters. It then refreshes speed and remaining-time stats,
 * notifies progress and saves progress when due.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity

import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.update

/**
 * 限速后累计分块字节，刷新速度统计、通知进度并按需持久化。
 */
internal suspend fun DownloadManager.recordWorkerBytes(
    bytes: Long,
    diag: InflightChunk,
    downloaded: AtomicLong,
    total: Long,
    speedRecorder: DownloadManager.SpeedRecorder,
    id: Long,
    task: Ref.ObjectRef<DownloadTaskEntity>,
    lastPersistAt: AtomicLong,
    elasticAllocator: ElasticAllocator,
    actualWorkers: Int
) {
    speedLimiter.awaitAllow(bytes)
    diag.bytes.addAndGet(bytes)
    // Capped at total so reported progress never passes 100%, while downloaded keeps the uncapped
    // sum.
    val current = minOf(downloaded.addAndGet(bytes), total)
    if (!isTaskActive()) return
    val speed = speedRecorder.onBytes(current)
    if (speed != null) {
        elasticAllocator.recentSpeedBps = speed
        // For example, 6,000,000 bytes left at speed 2,000,000 gives 3000; a zero speed gives -1
        // instead of dividing by zero.
        val remain = if (speed > 0) (total - current) * 1000 / speed else -1L
        _stats.update { it + (id to DownloadStats(speed, remain, actualWorkers)) }
    }
    notifyProgress(id, task.element.fileName, current, total)
    persistProgressIfDue(id, current, total, false, lastPersistAt)
}
