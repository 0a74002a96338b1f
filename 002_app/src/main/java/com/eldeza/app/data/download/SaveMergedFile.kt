package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.io.File

/**
 * 将合轨产物写入任务保存目录。
 */
internal fun saveMergedFile(
    task: DownloadTaskEntity,
    mergedFile: File,
    downloadManager: DownloadManager
): String = DownloadSaver.save(task.fileName, mergedFile, downloadManager.effectiveSaveDir(task))
