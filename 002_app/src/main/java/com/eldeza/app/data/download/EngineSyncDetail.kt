package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.gopeed.GopeedEngine

/** 取引擎任务的文本级错误详情。 */
internal suspend fun engineSyncDetail(task: DownloadTaskEntity): String =
    GopeedEngine.taskError(task.engineTaskId)
