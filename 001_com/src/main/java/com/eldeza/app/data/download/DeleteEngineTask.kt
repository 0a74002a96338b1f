/*
 * Forwards the engine task id to GopeedEngine.deleteTask; any exception it throws reaches the
 * caller uncaught.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.gopeed.GopeedEngine

/** 通知引擎删除任务 */
internal suspend fun deleteEngineTask(engineId: String) {
    GopeedEngine.deleteTask(engineId)
}
