/*
 * Handles each received block for one chunk: waits on the speed limiter, adds the bytes to the
 * chunk and task counters, then stores and announces progress if the task is still active.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

class DownloadManagerRunTaskRetryOkRes(private val manager: DownloadManager, private val diag: InflightChunk, private val downloaded: AtomicLong, private val total: Long?, private val id: Long, private val task: Ref.ObjectRef<DownloadTaskEntity>) {
    suspend operator fun invoke(bytes: Long) {
        manager.speedLimiter.awaitAllow(bytes)
        diag.bytes.addAndGet(bytes)
        // total must be non-null here; clamping means 1,050 counted bytes of 1,000 report 1,000.
        val l = minOf(downloaded.addAndGet(bytes), total!!)
        // 任务已不活跃时停止落库
        if (!manager.isTaskActive()) return
        manager.dao.updateProgress(id, 1, l, total)
        manager.notifyProgress(id, task.element.fileName, l, total)
    }
}
