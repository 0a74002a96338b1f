/*
 * Suspends until GopeedEngine.pauseTask returns; failures from the engine propagate to the caller.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.gopeed.GopeedEngine

/** 通知引擎暂停任务 */
private suspend fun pauseEngineTask(engineId: String) {
    GopeedEngine.pauseTask(engineId)
}
