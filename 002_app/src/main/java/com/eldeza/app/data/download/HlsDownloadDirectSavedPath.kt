/*
 * Finalises a direct HLS output and returns the saved path. The check is by reference: if outFile
 * is the location's part file itself, it is committed into destDir under outName. Otherwise it is
 * copied through DownloadSaver.save into the task's effective save directory.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity

import java.io.File

internal class HlsDownloadDirectSavedPath(
    private val outFile: File,
    private val loc: DownloadSaver.DirectPartLocation,
    private val outName: String,
    private val downloadManager: DownloadManager,
    private val task: DownloadTaskEntity,
) {
    suspend fun invoke(): String {
        val ok = if (outFile === loc.partFile) {
            DownloadSaver.commitDirectPart(
                outFile,
                loc.destDir,
                outName,
            )
        } else {
            DownloadSaver.save(outName, outFile, downloadManager.effectiveSaveDir(task))
        }
        return ok
    }
}
