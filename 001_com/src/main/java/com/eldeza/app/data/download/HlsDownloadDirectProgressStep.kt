/*
 * Handles each batch of received bytes for a direct HLS download. It first waits on the manager's
 * speed limiter, then adds the bytes to the shared downloaded counter and passes the new running
 * total to persistence and notification, with the total size given as 0L.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.util.concurrent.atomic.AtomicLong

internal class HlsDownloadDirectProgressStep(
    private val manager: DownloadManager,
    private val downloaded: AtomicLong,
    private val id: Long,
    private val lastAt: AtomicLong,
    private val task: DownloadTaskEntity,
) {
                suspend operator fun invoke(bytes: Long) {
                        manager.speedLimiter.awaitAllow(bytes)
                        val n = downloaded.addAndGet(bytes)
                        manager.persistProgressIfDue(id, n, 0L, false, lastAt)
                        manager.notifyProgress(id, task.fileName, n, 0L)
                }
}
