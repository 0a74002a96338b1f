/*
 * Waits on the speed limiter, then adds the read bytes to the chunk's counter and to the task
 * total, and persists and announces progress only while the task is active.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity

import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.internal.Ref

/**
 * 重试分块的读取回调：限速后累计字节，并更新任务进度。
 */
internal suspend fun DownloadManager.reportChunkProgress(
    diag: InflightChunk,
    downloaded: AtomicLong,
    total: Long,
    id: Long,
    task: Ref.ObjectRef<DownloadTaskEntity>,
    bytes: Long
) {
    speedLimiter.awaitAllow(bytes)
    diag.bytes.addAndGet(bytes)
    // The reported value is clamped, so 990 plus 20 with a total of 1000 reports 1000.
    val now = minOf(downloaded.addAndGet(bytes), total)
    // 已停止的任务不再写进度库，也不再通知进度。
    if (!isTaskActive()) return
    dao.updateProgress(id, 1, now, total)
    notifyProgress(id, task.element.fileName, now, total)
}
