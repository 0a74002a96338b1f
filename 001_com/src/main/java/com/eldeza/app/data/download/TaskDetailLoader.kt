/*
 * Looks up the Gopeed engine's task detail by the task's engineTaskId; the result may be null.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.gopeed.GopeedEngine

internal fun taskDetailOf(task: DownloadTaskEntity): GopeedEngine.TaskDetail? = GopeedEngine.taskDetail(task.engineTaskId)
