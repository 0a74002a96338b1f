package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity

import java.io.File

internal class MotionPhotoSaver(
    private val task: DownloadTaskEntity,
    private val source: File,
    private val manager: DownloadManager,
) {
    /** Saves the file into the task's save directory and returns the saved path. */
    suspend fun runOperation(): String {
        // Name comes from the task, directory from the manager's effective save directory for that
        // task.
        val save = DownloadSaver.save(
            task.fileName, source,
            manager.effectiveSaveDir(task),
        )
        return save
    }
}
