/*
 * Stops the engine, returning any thrown exception as a failed Result instead of propagating it.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.gopeed.GopeedEngine

internal suspend fun stopEngineIfIdle(): Result<Unit> = runCatching {
    GopeedEngine.stop()
}
