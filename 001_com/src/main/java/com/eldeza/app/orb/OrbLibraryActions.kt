package com.eldeza.app.orb

import com.eldeza.app.data.db.DownloadTaskEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

private suspend fun OrbCore.setFavoriteAction(item: OrbItem, value: Boolean) {
    try {
        // Iterate a snapshot, because this item's paths are reassigned further down while the loop
        // is still running.
        item.paths.toList().forEach { path ->
            val original = File(path)
            if (!orbRegularFile(original)) return@forEach
            val tasks = manager.tasks.first().filter { task -> task.savePath == path }
            val updated = mutableListOf<DownloadTaskEntity>()
            val target = withContext(Dispatchers.IO) { OrbDownloadFolders.relocate(content, original, value) }
            // If relocate returns the same path, nothing is moved, so the tasks and library
            // entries are left alone.
            if (target.absolutePath != original.absolutePath) {
                try {
                    tasks.forEach { task ->
                        db.downloadTaskDao().complete(task.id, task.status, target.absolutePath, task.avgSpeed)
                        updated.add(task)
                    }
                } catch (error: Exception) {
                    // Put the file back and point the already updated tasks at the old path again.
                    withContext(Dispatchers.IO) { target.renameTo(original) }
                    updated.forEach { task ->
                        db.downloadTaskDao().complete(task.id, task.status, path, task.avgSpeed)
                    }
                    throw error
                }
                items.filter { current -> current.paths.contains(path) }.forEach { current ->
                    current.paths = current.paths.map { entry -> if (entry == path) target.absolutePath else entry }.distinct()
                    current.favorite = value
                }
                persistLibrary()
            }
        }
        item.favorite = value
        persistLibrary()
        message = if (value) "已放进已收藏文件夹" else "已放回对应分类"
    } catch (_: Exception) {
        message = "文件正在使用，未完成的文件已保留，请稍后重试"
    } finally {
        // The flags are cleared and metadata rescheduled on success and failure alike.
        item.metadataPending = false
        item.removalPending = false
        scheduleMetadata(item)
    }
}

private suspend fun OrbCore.startMediaInfo(file: File, source: OrbItem): OrbMediaInfo {
    return localMedia.metadata(file, source.contentKind)
}

private suspend fun OrbCore.startMediaOutput(file: File, info: OrbMediaInfo): File {
    return localMedia.audio(
        file,
        info,
        OrbDownloadFolders.directory(content, "audio.m4a")
    )
}
