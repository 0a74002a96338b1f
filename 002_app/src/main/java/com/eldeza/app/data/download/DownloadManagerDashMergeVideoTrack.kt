/*
 * Runs the video half of a DASH merge download. It calls downloadDashTrack with the task's main
 * url, videoFile and headers, and reports progress through a
 * DownloadManagerDashMergeVideoProgress. That reporter holds the shared downloaded, lastAt and
 * speedRecorder.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.io.File
import java.util.concurrent.atomic.AtomicLong

private class DownloadManagerDashMergeVideoTrack(
    private val manager: DownloadManager,
    private val id: Long,
    private val task: DownloadTaskEntity,
    private val videoFile: File,
    private val headers: Map<String, String>,
    private val videoTotal: Long,
    private val parallel: Boolean,
    private val workers: Int,
    private val downloaded: AtomicLong,
    private val total: Long,
    private val lastAt: AtomicLong,
    private val speedRecorder: DownloadManager.SpeedRecorder
) {
    /**
     * Returns downloadDashTrack's Boolean unchanged; it builds a new progress adapter per call.
     */
    suspend operator fun invoke(): Boolean {
        return manager.downloadDashTrack(
            id,
            task.url,
            videoFile,
            headers,
            videoTotal,
            parallel,
            workers,
            com.eldeza.app.data.download.DownloadManagerDashMergeVideoProgress(manager, downloaded, id, total, lastAt, speedRecorder, task, workers)
        )
    }
}
