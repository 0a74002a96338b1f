package com.eldeza.app.data.download

import com.eldeza.app.data.gopeed.GopeedEngine

/**
 * Pauses by the engine's string id, not the local task id.
 */
internal class EnginePauser(
    private val engineId: String,
) {
    /** Asks the engine to pause the task. */
    suspend fun runOperation() = GopeedEngine.pauseTask(engineId)
}
