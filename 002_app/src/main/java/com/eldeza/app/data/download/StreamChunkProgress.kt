/*
 * Progress callback for a streamed download: each call throttles, counts the bytes, then persists
 * progress and notifies while the task is active.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.util.concurrent.atomic.AtomicLong

internal class StreamChunkProgress(
    private val manager: DownloadManager,
    private val downloaded: AtomicLong,
    private val id: Long,
    private val streamLastAt: AtomicLong,
    private val task: DownloadTaskEntity,
) {
    suspend operator fun invoke(bytes: Long) {
        manager.speedLimiter.awaitAllow(bytes)
        val newBytes = downloaded.addAndGet(bytes)
        // Bytes are counted before this check, so the total stays correct even when persisting and
        // notifying are skipped.
        if (!manager.isTaskActive()) return
        manager.persistProgressIfDue(id, newBytes, 0L, false, streamLastAt)
        manager.notifyProgress(id, task.fileName, newBytes, 0L)
    }
}
