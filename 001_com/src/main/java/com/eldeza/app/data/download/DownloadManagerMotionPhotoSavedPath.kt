/*
 * Saves source under the task's fileName into the directory effectiveSaveDir picks for that task,
 * returning DownloadSaver's path string.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity

import java.io.File

private suspend fun DownloadManager.motionPhotoSavedPath(task: DownloadTaskEntity, source: File): String {
    return DownloadSaver.save(task.fileName, source, this.effectiveSaveDir(task))
}
