/*
 * Forwards progress for a still download to DownloadManager.reportProgress, with the counters, id,
 * total and task fixed at construction.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity

import java.util.concurrent.atomic.AtomicLong

internal class StillProgressReporter(
    private val manager: DownloadManager,
    private val downloaded: AtomicLong,
    private val id: Long,
    private val total: Long,
    private val lastAt: AtomicLong,
    private val task: DownloadTaskEntity,
) {
    /**
     * Each call passes done as delta; lastAt goes in as lastUpdateMs and task as state.
     */
    suspend fun runOperation(done: Long) = manager.reportProgress(
        downloaded = downloaded,
        id = id,
        total = total,
        lastUpdateMs = lastAt,
        state = task,
        delta = done,
    )
}
