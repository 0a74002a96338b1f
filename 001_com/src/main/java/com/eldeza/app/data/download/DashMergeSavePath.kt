/*
 * The merged file goes to DownloadSaver with the task's file name and the manager's save directory
 * for this task, and the resulting path is returned.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.io.File

/** 落盘：合轨文件保存到用户目录。 */
internal class DashMergeSavePath(
    private val task: DownloadTaskEntity,
    private val mergedFile: File,
    private val manager: DownloadManager,
) {
    /** @return 保存后的最终路径（用户目录）。 */
    fun run(): String {
            val saveDir = manager.effectiveSaveDir(task)
            return DownloadSaver.save(task.fileName, mergedFile, saveDir)
    }
}
