package com.eldeza.app.data.download

import com.eldeza.app.data.gopeed.GopeedEngine

/**
 * 取引擎任务快照。
 * 委托 [GopeedEngine]。
 */
internal suspend fun engineViewResult(engineId: String): GopeedEngine.TaskView? =
    GopeedEngine.taskStatus(engineId)
