/*
 * Works out which top-level folder a download task belongs to: groupKey pairs the normalized root
 * the task was saved under with the first segment of its relative file name, so tasks from one
 * folder share a key.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.io.File
import java.util.Locale

object DownloadGrouping {
    fun folderSaveRoot(task: DownloadTaskEntity, globalSaveRoot: String?): String {
        val relative = task.fileName.replace('\\', '/')
        // Example: savePath /d/M/Show/S1/e.mkv with fileName Show/S1/e.mkv starts at /d/M/Show/S1
        // and climbs twice, to /d/M.
        if (task.savePath.isNotBlank() && relative.contains('/')) {
            val fileParent = File(task.savePath).parentFile
            var saveRoot = fileParent
            // Climb one directory level for each folder segment of the relative file name
            relative
                .substringBeforeLast('/')
                .split('/')
                .filter { it.isNotBlank() }
                .forEach { _ -> saveRoot = saveRoot?.parentFile }
            saveRoot?.absolutePath?.let { return it }
        }
        // Reached when savePath is blank, the name has no folder, or climbing passes the
        // filesystem root.
        return task.saveDir.takeIf { it.isNotBlank() } ?: globalSaveRoot.orEmpty()
    }

    fun groupKey(task: DownloadTaskEntity, globalSaveRoot: String?): Pair<String, String> {
        val saveRoot = normalizeRoot(folderSaveRoot(task, globalSaveRoot))
        val folderName = task.fileName.replace('\\', '/').substringBefore('/')
        return saveRoot to folderName
    }

    fun normalizeRoot(root: String): String {
        if (root.isBlank()) return ""
        val path = File(root).absolutePath.trimEnd('\\', '/')
        val isWindows = System.getProperty("os.name").lowercase(Locale.ROOT).contains("win")
        return if (isWindows) path.lowercase(Locale.ROOT) else path
    }
}
