/*
 * Fetches the GopeedEngine status view for one engine task, which may be null.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.gopeed.GopeedEngine

private class EngineSyncViewResult(
    private val engineId: String,
) {
    suspend operator fun invoke(): GopeedEngine.TaskView? {
        return GopeedEngine.taskStatus(engineId)
    }
}
