/*
 * Runs deleteEngineTask on Dispatchers.IO; any exception it throws is caught and logged as a
 * warning with its message, never rethrown.
 */
package com.eldeza.app.data.download

import com.eldeza.app.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeEngineTask(engineId: String) {
    runCatching {
        withContext(Dispatchers.IO) { deleteEngineTask(engineId) }
    }.onFailure { e ->
        Log.w("YunX-DL", "通知引擎删除任务失败：${e.message}")
    }
}
