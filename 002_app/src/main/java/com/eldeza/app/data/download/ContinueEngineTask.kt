/*
 * Resumes the engine task identified by engineId through GopeedEngine.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.gopeed.GopeedEngine

/**
 * 让引擎继续任务。
 */
internal fun continueEngineTask(engineId: String) {
    GopeedEngine.continueTask(engineId)
}
