/*
 * Wraps DownloadManager for the downloads screen. The task list and live stats come straight from
 * the manager's flows, task actions forward by id, and group splits tasks into folder downloads
 * and single files. The debug helpers read chunk state and per-task log lines, and join them into
 * a copyable snapshot.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.download.ChunkDebug
import com.eldeza.app.data.download.DownloadDebugLog
import com.eldeza.app.data.download.DownloadGrouping
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.download.DownloadStats
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlin.reflect.KClass

/**
 * 下载页：任务列表（排队 0 / 下载中 1 / 暂停 2 / 完成 3 / 失败 4）与实时速度，任务操作，
 * 文件夹下载的分组，以及调试页（在途分片、日志）。
 */
class DownloadViewModel(private val manager: DownloadManager) : ViewModel() {

    /** 全部任务，随数据库改动刷新。 */
    val downloads: StateFlow<List<DownloadTaskEntity>> =
        manager.tasks.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** 进行中任务的速度、剩余时间、连接数。 */
    val stats: StateFlow<Map<Long, DownloadStats>> = manager.stats

    /** 文件夹下载：同一保存根目录下、文件名以同一个文件夹开头的任务。 */
    class FolderDownload(val root: String, val name: String, val tasks: List<DownloadTaskEntity>)

    /**
     * Both overloads end in the id-based pause on the manager.
     */
    fun pause(task: DownloadTaskEntity) = pause(task.id)

    fun pause(id: Long) = manager.pause(id)

    /** 继续暂停的任务；失败的任务重试。 */
    fun resume(task: DownloadTaskEntity) = if (task.status == 4) manager.retry(task.id) else manager.resume(task.id)

    /**
     * Unlike the task overload, this always calls resume, even for a failed task.
     */
    fun resume(id: Long) = manager.resume(id)

    /** 取消进行中 / 排队的任务：停止并删除记录与已下载的部分。 */
    fun cancel(task: DownloadTaskEntity) = manager.remove(task.id, deleteFiles = true)

    /**
     * Unlike cancel, this lets the caller choose whether the downloaded files are deleted too.
     */
    fun remove(task: DownloadTaskEntity, deleteFiles: Boolean) = manager.remove(task.id, deleteFiles)

    fun redownload(task: DownloadTaskEntity) = manager.redownload(task)

    /** 把文件夹下载（文件名带 `文件夹/`）按 [DownloadGrouping.groupKey] 分组，其余为单独任务；保持 [tasks] 的顺序。 */
    fun group(tasks: List<DownloadTaskEntity>): Pair<List<FolderDownload>, List<DownloadTaskEntity>> {
        /**
         * Read once per call, so each grouping uses the download directory setting at that moment.
         */
        val globalRoot = manager.downloadDirProvider()
        /**
         * Backslashes count as separators too: "A\\b.mp4" becomes "A/b.mp4" and lands among folder
         * tasks, while "b.mp4" stays single.
         */
        val (inFolders, singles) = tasks.partition { it.fileName.replace('\\', '/').contains('/') }
        /**
         * groupBy keeps keys in first-seen order and each group's tasks in input order. The key
         * pair holds the root first and the folder name second.
         */
        val folders = inFolders.groupBy { DownloadGrouping.groupKey(it, globalRoot) }
            .map { (key, list) -> FolderDownload(key.first, key.second, list) }
        return folders to singles
    }

    fun chunkDebug(taskId: Long): List<ChunkDebug> = manager.chunkDebug(taskId)

    /**
     * Forwards the chunk's key and returns the manager's answer unchanged.
     */
    fun forceReconnect(taskId: Long, chunk: ChunkDebug): Boolean = manager.forceReconnect(taskId, chunk.key)

    fun logLines(taskId: Long): List<String> = DownloadDebugLog.lines(taskId)

    /** 调试页的「复制快照」：资源占用与在途分片。 */
    fun snapshot(task: DownloadTaskEntity): String = buildString {
        // Header line with id, name, status code and downloaded/total bytes. It is followed by one
        // line for resource use and one line per in-flight chunk.
        appendLine("任务 #${task.id} ${task.fileName} 状态=${task.status} ${task.downloadedSize}/${task.totalSize}")
        appendLine(manager.resourceDebug().toString())
        chunkDebug(task.id).forEach { appendLine(it.toString()) }
    }

    class Factory(private val downloadManager: DownloadManager) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            require(modelClass == DownloadViewModel::class)
            return DownloadViewModel(downloadManager) as T
        }
    }
}
