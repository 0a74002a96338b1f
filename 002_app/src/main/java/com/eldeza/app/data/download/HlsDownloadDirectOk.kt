/*
 * Handles a progress callback for a direct HLS download. It waits on the speed limiter for the
 * reported byte count, adds the bytes to the shared counter, persists progress when due and sends
 * a notification.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity

import java.util.concurrent.atomic.AtomicLong

private class HlsDownloadDirectOk(
    private val downloadManager: DownloadManager,
    private val downloaded: AtomicLong,
    private val id: Long,
    private val lastAt: AtomicLong,
    private val task: DownloadTaskEntity,
) {
    suspend fun invoke(it: Long) {
        // Waiting first means the throttle delays progress accounting as well as the next read.
        downloadManager.speedLimiter.awaitAllow(it)
        val d = downloaded.addAndGet(it)
        with(downloadManager) { persistProgressIfDue(id, d, 0L, false, lastAt) }
        with(downloadManager) {
            notifyProgress(
                id, task.fileName, d, 0L,
            )
        }
    }
}
