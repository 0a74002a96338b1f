/*
 * Saves a finished HLS download through DownloadSaver into the manager's effective save directory
 * for the task and returns the saved path. For web video the mp4 file is saved and then deleted as
 * the source; otherwise hlsFile is saved and kept.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class HlsDownloadSavedPath(
    private val webVideo: Boolean,
    private val task: DownloadTaskEntity,
    private val mp4: File,
    private val hlsFile: File,
    private val manager: DownloadManager,
) {
                suspend operator fun invoke(scope: CoroutineScope): String {
                        // For web video, the last extension of the task's name is replaced, so
                        // clip.m3u8 becomes clip.mp4; a name with no dot just gets .mp4 appended.
                        val outName =
                                if (webVideo) task.fileName.substringBeforeLast('.') + ".mp4" else task.fileName
                        return DownloadSaver.save(
                                fileName = outName,
                                source = if (webVideo) mp4 else hlsFile,
                                saveDir = manager.effectiveSaveDir(task),
                                deleteSource = webVideo,
                        )
                }
}
