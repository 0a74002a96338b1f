/*
 * Handles each batch of received bytes for an HLS download. It waits until the manager's speed
 * limiter allows the bytes, adds them to the shared counter, then persists and notifies using that
 * new total, passing 0L as the total size.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.util.concurrent.atomic.AtomicLong

internal class HlsDownloadProgressStep(
    private val manager: DownloadManager,
    private val downloaded: AtomicLong,
    private val id: Long,
    private val hlsLastAt: AtomicLong,
    private val task: DownloadTaskEntity,
) {
                suspend operator fun invoke(bytes: Long) {
                        manager.speedLimiter.awaitAllow(bytes)
                        val downloadedNow = downloaded.addAndGet(bytes)
                        manager.persistProgressIfDue(id, downloadedNow, 0L, false, hlsLastAt)
                        manager.notifyProgress(id, task.fileName, downloadedNow, 0L)
                }
}
