package com.eldeza.app.data.download

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/**
 * Pause a task: cancel its running job, then mark the task paused. When the chunk files on disk hold
 * more bytes than the stored record, that byte count is written along with the status.
 */
internal class PauseTask(
    private val deferred: CompletableDeferred<Job>?,
    private val manager: DownloadManager,
    private val id: Long,
) {
    suspend fun runOperation() {
        // With no deferred there is no job to stop, but the paused status is still written.
        deferred?.let {
            // Failures from awaiting or cancelling are ignored, so the status update below always
            // runs.
            runCatching {
                val job = it.await()
                job.cancelAndJoin()
            }
        }

        val dir = manager.chunkDirOf(id)
        // Counts only part_* and seg_*.part files; a missing directory counts as 0 bytes.
        val bytes = dir.listFiles()
            ?.filter { it.name.startsWith("part_") || (it.name.startsWith("seg_") && it.name.endsWith(".part")) }
            ?.sumOf { it.length() } ?: 0L
        // Re-read the record after the job has stopped.
        val current = manager.dao.get(id)
        // Status 2 is paused.
        if (current != null && bytes > current.downloadedSize) {
            // Only raises the stored size, never lowers it.
            manager.dao.updateProgress(id, 2, bytes, current.totalSize)
        } else {
            manager.dao.updateStatus(id, 2)
        }
    }
}
