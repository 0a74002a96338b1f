/*
 * Fetches the connection count of one engine task from GopeedEngine, possibly null.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.gopeed.GopeedEngine

private class EngineSyncRealConnections(
    private val engineId: String,
) {
    suspend operator fun invoke(): Int? {
        return GopeedEngine.taskConnections(engineId)
    }
}
