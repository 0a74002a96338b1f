/*
 * Adapts the manager's shared DASH progress reporter into a suspend (Long) -> Unit callback for
 * the video track, fixing every argument except the byte count when it is built.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.util.concurrent.atomic.AtomicLong

internal class DownloadManagerDashMergeVideoProgress(
    private val manager: DownloadManager,
    private val downloaded: AtomicLong,
    private val id: Long,
    private val total: Long,
    private val lastAt: AtomicLong,
    private val speedRecorder: DownloadManager.SpeedRecorder,
    private val task: DownloadTaskEntity,
    private val workers: Int
) : suspend (Long) -> Unit {
    /**
     * Each call forwards bytes with the same AtomicLong counters, so concurrent calls update
     * shared state.
     */
    override suspend fun invoke(bytes: Long) {
        manager.dashMergeDownloadReportProgress(downloaded, id, total, lastAt, speedRecorder, task, workers, bytes)
    }
}
