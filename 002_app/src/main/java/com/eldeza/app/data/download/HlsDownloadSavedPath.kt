/*
 * Saves the finished HLS output file under outName into the task's effective save directory and
 * returns the path DownloadSaver.save reports.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity

import java.io.File

private class HlsDownloadSavedPath(
    private val outName: String,
    private val outFile: File,
    private val downloadManager: DownloadManager,
    private val task: DownloadTaskEntity,
) {
    suspend fun invoke(): String {
        val ok = DownloadSaver.save(outName, outFile, downloadManager.effectiveSaveDir(task))
        return ok
    }
}
