/*
 * Hands each progress report to DownloadManager.reportProgress, reusing the counters, task id,
 * total size and task given at construction, so one reporter serves a whole motion download.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity

import java.util.concurrent.atomic.AtomicLong

internal class MotionProgressReporter(
    private val manager: DownloadManager,
    private val downloaded: AtomicLong,
    private val id: Long,
    private val total: Long,
    private val lastAt: AtomicLong,
    private val task: DownloadTaskEntity,
) {
    /**
     * done is passed on as delta, lastAt as lastUpdateMs and task as state.
     */
    suspend fun runOperation(
        done: Long
    ) = manager.reportProgress(
        downloaded = downloaded,
        id = id,
        total = total,
        lastUpdateMs = lastAt,
        state = task,
        delta = done,
    )
}
