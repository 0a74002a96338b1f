/*
 * Returns the engine's connection count for a task from GopeedEngine.taskConnections.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.gopeed.GopeedEngine

internal suspend fun engineRealConnections(engineId: String): Int =
    GopeedEngine.taskConnections(engineId)
