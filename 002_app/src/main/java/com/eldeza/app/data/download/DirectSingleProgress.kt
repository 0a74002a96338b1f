/*
 * Runs once per received block in a single-stream download. It waits on the speed limiter, adds
 * the bytes to the shared counter, and then saves progress and notifies only while the task is
 * active.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.util.concurrent.atomic.AtomicLong

internal class DirectSingleProgress(
    private val manager: DownloadManager,
    private val downloaded: AtomicLong,
    private val total: Long?,
    private val id: Long,
    private val lastAt: AtomicLong,
    private val task: DownloadTaskEntity,
) {
    suspend operator fun invoke(bytes: Long) {
            manager.speedLimiter.awaitAllow(bytes)
            val n = downloaded.addAndGet(bytes)
            // Clamps the shown count to total. For example, total 100 and n 120 shows 100, while
            // an unknown or zero total shows n as is.
            val visible = if (total != null && total > 0L) minOf(n, total) else n
            // Bytes are still counted after the task is deactivated, and only the reporting is
            // skipped.
            if (!manager.isTaskActive()) return
            manager.persistProgressIfDue(
                id = id,
                downloaded = visible,
                total = total ?: 0,
                force = false,
                lastAt = lastAt,
            )
            manager.notifyProgress(
                id = id,
                fileName = task.fileName,
                downloaded = visible,
                total = total ?: 0,
            )
        }
}
