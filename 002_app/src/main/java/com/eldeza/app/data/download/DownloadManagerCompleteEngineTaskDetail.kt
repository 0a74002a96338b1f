/*
 * Fetches engine-side detail for a stored download task from GopeedEngine, keyed by the task's
 * engineTaskId.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.gopeed.GopeedEngine

private class DownloadManagerCompleteEngineTaskDetail(
    private val task: DownloadTaskEntity
) {
    /**
     * A null detail passes straight through.
     */
    suspend operator fun invoke(): GopeedEngine.TaskDetail? {
        return GopeedEngine.taskDetail(task.engineTaskId)
    }
}
