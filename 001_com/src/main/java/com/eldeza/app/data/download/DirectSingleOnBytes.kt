/*
 * Byte callback for a single-stream download: it waits on the manager's speed limiter, adds to the
 * shared downloaded counter, then persists and reports progress while the task is active.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity

import java.util.concurrent.atomic.AtomicLong

/** 单流下载 [onBytes] 回调体（限速、写库、通知） */
private class DirectSingleOnBytes(
    private val manager: DownloadManager,
    private val downloaded: AtomicLong,
    private val total: Long?,
    private val id: Long,
    private val lastAt: AtomicLong,
    private val task: DownloadTaskEntity
) {
    suspend operator fun invoke(bytes: Long) {
        manager.speedLimiter.awaitAllow(bytes)
        val raw = downloaded.addAndGet(bytes)
        // Clamps only when total is known and positive: total 1000 and raw 1200 give 1000, while a
        // null or zero total leaves raw as is.
        val cur = if (total != null && total > 0L) minOf(raw, total) else raw
        // Counting happens before this check, so bytes are still tallied when the early return
        // skips persisting and notification.
        if (!manager.isTaskActive()) return
        manager.persistProgressIfDue(id, cur, total ?: 0L, false, lastAt)
        manager.notifyProgress(id, task.fileName, cur, total ?: 0L)
    }
}
