/*
 * Runs the same steps as recordWorkerBytes: throttle, count the bytes, then update stats, notify
 * and persist progress.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity

import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.update

internal suspend fun DownloadManager.recordWorkerBytesNested(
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
    val current = minOf(downloaded.addAndGet(bytes), total)
    // When the task is inactive, the bytes stay counted but no stats, notification or save
    // follows.
    if (!isTaskActive()) return
    val speed = speedRecorder.onBytes(current)
    // A null speed skips the stats update, but progress is still notified and may be persisted.
    if (speed != null) {
        elasticAllocator.recentSpeedBps = speed
        val remain = if (speed > 0) (total - current) * 1000 / speed else -1L
        _stats.update { it + (id to DownloadStats(speed, remain, actualWorkers)) }
    }
    notifyProgress(id, task.element.fileName, current, total)
    persistProgressIfDue(id, current, total, false, lastPersistAt)
}
