package com.eldeza.app.data.download

import com.eldeza.app.data.gopeed.GopeedEngine

/**
 * 查询引擎内已存在任务的实时状态。
 */
internal fun existingTaskStatus(engineId: String): GopeedEngine.TaskView? =
    GopeedEngine.taskStatus(engineId)
