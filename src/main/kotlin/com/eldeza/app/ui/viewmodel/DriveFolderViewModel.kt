/*
 * Shared logic for drive file pages: a stack of opened folders drives the listing, a second stack
 * drives the move panel, and a selection set feeds batch operations. Every load, operation and
 * download first asks the subclass for a credential, and throws the notLoggedIn message when that
 * is null. Results become the subclass's state type through loading, loaded and error. Each load
 * cancels the previous one so only the latest directory's result lands, while operate allows one
 * mutating call at a time and reloads the current folder after success.
 */
package com.eldeza.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.download.DownloadSaver
import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.SnackbarController
import com.eldeza.app.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 一个网盘文件页的共同部分（123 云盘、139 云盘）：逐级进入的目录栈与面包屑、多选、移动浏览、
 * 批量操作与下载。子类给出凭据与各接口调用，并把列表结果包成自己的 UiState（[S]）。
 * 状态用 Compose 快照状态，界面直接读取。
 */
abstract class DriveFolderViewModel<S>(
    private val manager: DownloadManager,
    private val platform: String,
    private val rootId: String,
    private val notLoggedIn: String,
) : ViewModel() {
    /**
     * Returns null when not logged in; requireCredential turns that into an IllegalStateException
     * carrying notLoggedIn.
     */
    protected abstract suspend fun credential(): String?
    protected abstract suspend fun list(dirId: String, credential: String): List<ShareFile>
    protected abstract suspend fun link(file: ShareFile, credential: String): DownloadLink
    protected abstract suspend fun mkdir(parentId: String, name: String, credential: String)
    protected abstract suspend fun renameFile(file: ShareFile, name: String, credential: String)
    protected abstract suspend fun delete(files: List<ShareFile>, credential: String)
    protected abstract suspend fun move(files: List<ShareFile>, targetId: String, credential: String)
    protected abstract suspend fun share(files: List<ShareFile>, pwd: String, credential: String): String
    protected abstract fun loading(): S
    protected abstract fun loaded(files: List<ShareFile>, pathNames: List<String>, dirFid: String): S
    protected abstract fun error(message: String): S

    /** 进入的目录（根目录不在其中）。 */
    private var path = listOf<ShareFile>()
    /** 移动面板进入的目录（根目录不在其中）。 */
    var movePath by mutableStateOf(listOf<ShareFile>()); private set
    /**
     * Held so that a new listing can cancel one still running.
     */
    private var loadJob: Job? = null
    private var moveJob: Job? = null

    /**
     * loading() runs while this base class is being constructed, before subclass fields are set,
     * so implementations must not rely on them.
     */
    var uiState by mutableStateOf(loading()); private set
    /** 移动面板当前目录的列表。 */
    var moveUiState by mutableStateOf(loading()); private set
    var multiSelectMode by mutableStateOf(false); private set
    var selected by mutableStateOf(setOf<ShareFile>()); private set
    var isOperating by mutableStateOf(false); private set

    /** 移动面板当前目录名。 */
    val moveDirName: String get() = movePath.lastOrNull()?.fname ?: "根目录"

    /**
     * An empty path means the root, so rootId is used.
     */
    private val currentDir get() = path.lastOrNull()?.fid ?: rootId

    private suspend fun requireCredential(): String = credential() ?: throw IllegalStateException(notLoggedIn)

    /**
     * Falls back to the exception's class name when it has no message.
     */
    private fun message(e: Exception) = e.message ?: e.javaClass.simpleName

    private fun load() {
        // Cancelling first keeps a slower earlier listing from overwriting the newer one.
        loadJob?.cancel()
        // Names and directory are captured now, so later path changes do not alter what this load
        // reports.
        val names = path.map { it.fname }
        val dir = currentDir
        uiState = loading()
        loadJob = viewModelScope.launch {
            uiState = try {
                loaded(list(dir, requireCredential()), names, dir)
            } catch (e: CancellationException) {
                // A cancelled load is rethrown rather than shown as an error state.
                throw e
            } catch (e: Exception) {
                error(message(e))
            }
        }
    }

    /**
     * Also leaves multi-select, since the selection belongs to the folder being left.
     */
    fun loadRoot() { path = emptyList(); exitMultiSelect(); load() }

    fun refresh() = load()

    fun openFolder(dir: ShareFile) {
        // Files are ignored; only directories are pushed onto the path.
        if (!dir.isdir) return
        path = path + dir
        exitMultiSelect()
        load()
    }

    /** 面包屑跳转：0 为根目录，n 为第 n 级目录。 */
    fun navigateToLevel(level: Int) {
        // Out-of-range levels are clamped. With three opened folders, level 1 keeps only the
        // first, and level 5 keeps all three and just reloads.
        path = path.take(level.coerceIn(0, path.size))
        exitMultiSelect()
        load()
    }

    /** 返回上一级；已在根目录时返回 false。 */
    fun goBack(): Boolean {
        // At the root there is nothing to pop, so the caller can handle the back press itself.
        if (path.isEmpty()) return false
        // With a path of size 2 this goes to level 1, dropping only the last folder.
        navigateToLevel(path.size - 1)
        return true
    }

    fun toggleSelect(file: ShareFile) {
        // Always enters multi-select, even when this removes the last selected item.
        selected = if (file in selected) selected - file else selected + file
        multiSelectMode = true
    }

    fun toggleSelectAll(files: List<ShareFile>) {
        // Compares only the counts: with 3 files and 3 selected it clears the selection, otherwise
        // it selects exactly files.
        selected = if (selected.size == files.size) emptySet() else files.toSet()
    }

    fun exitMultiSelect() { multiSelectMode = false; selected = emptySet() }

    /** 运行一项改动网盘的操作：期间 [isOperating]，成功后提示 [done]、退出多选并刷新，失败提示原因。 */
    private fun operate(done: String?, block: suspend (String) -> Unit) {
        // A second call while one is running is dropped. The flag is set before launching, so two
        // quick taps start only one operation.
        if (isOperating) return
        isOperating = true
        viewModelScope.launch {
            try {
                block(requireCredential())
                // A null done skips the message but still exits multi-select and reloads.
                done?.let { SnackbarController.show(it) }
                exitMultiSelect()
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SnackbarController.show(message(e))
            } finally {
                // Cleared after success, failure and cancellation alike.
                isOperating = false
            }
        }
    }

    /**
     * Blank names are ignored without a message; other names are trimmed before the call.
     */
    fun createFolder(name: String) { if (name.isNotBlank()) operate("已新建文件夹") { mkdir(currentDir, name.trim(), it) } }

    fun rename(file: ShareFile, name: String) { if (name.isNotBlank()) operate("已重命名") { renameFile(file, name.trim(), it) } }

    /** 删除 [files]（默认为所选）。 */
    fun deleteSelected(files: List<ShareFile> = selected.toList()) { operate("已删除 ${files.size} 项") { delete(files, it) } }

    /**
     * The move panel always starts from the root.
     */
    fun openMoveRoot() { movePath = emptyList(); loadMove() }

    /**
     * Files are ignored here as well.
     */
    fun openMoveFolder(dir: ShareFile) { if (dir.isdir) { movePath = movePath + dir; loadMove() } }

    /** 移动面板返回上一级。 */
    fun moveBack() { if (movePath.isNotEmpty()) { movePath = movePath.dropLast(1); loadMove() } }

    /**
     * Mirrors load for the move panel, with its own job, so the main listing and the panel never
     * cancel each other.
     */
    private fun loadMove() {
        moveJob?.cancel()
        val names = movePath.map { it.fname }
        val dir = movePath.lastOrNull()?.fid ?: rootId
        moveUiState = loading()
        moveJob = viewModelScope.launch {
            moveUiState = try {
                loaded(list(dir, requireCredential()), names, dir)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error(message(e))
            }
        }
    }

    /** 把 [files]（默认为所选）移到移动面板当前所在的目录。 */
    fun moveSelectedHere(files: List<ShareFile> = selected.toList()) {
        // The root is the target when the panel has not entered any folder.
        val target = movePath.lastOrNull()?.fid ?: rootId
        // Refuses when the target is one of the files or lies inside one. Moving folder A while
        // the panel shows A/B puts A in movePath, so the move is stopped.
        if (files.any { f -> f.fid == target || movePath.any { it.fid == f.fid } }) {
            SnackbarController.show("不能移动到自身或其子文件夹")
            return
        }
        operate("已移动 ${files.size} 项") { move(files, target, it) }
    }

    /** 分享 [files]（默认为所选），返回分享链接（含提取码）；失败时提示并返回 null。 */
    suspend fun shareSelected(pwd: String = randomPwd(), files: List<ShareFile> = selected.toList()): String? = try {
        // Default arguments are evaluated at call time, so a fresh randomPwd code and the current
        // selection are used. The returned link string comes from the subclass.
        share(files, pwd, requireCredential())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SnackbarController.show(message(e))
        null
    }

    /**
     * Takes the same path as downloadSelected, for a single file.
     */
    fun downloadFile(file: ShareFile, dir: String? = null) = download(listOf(file), dir)

    /** 下载所选：文件夹逐级展开，其中的文件按原目录结构存到 [dir]（null 为设置里的下载目录）下。 */
    fun downloadSelected(dir: String? = null) {
        // The selection is copied before exitMultiSelect clears it.
        val files = selected.toList()
        exitMultiSelect()
        download(files, dir)
    }

    private fun download(files: List<ShareFile>, dir: String?) {
        viewModelScope.launch {
            try {
                // The credential and save directory are resolved once and reused for every file in
                // the tree.
                val credential = requireCredential()
                val base = DownloadSaver.resolveSaveDir(dir ?: manager.downloadDirProvider())
                var count = 0
                // Recurses into folders and adds each folder's name to the prefix: folder A
                // holding B/x.mp4 yields the file name "A/B/x.mp4" under base.
                suspend fun enqueue(file: ShareFile, prefix: String) {
                    if (file.isdir) {
                        list(file.fid, credential).forEach { enqueue(it, "$prefix${file.fname}/") }
                    } else {
                        val link = link(file, credential)
                        manager.enqueue(url = link.downloadUrl, fileName = prefix + link.fileName, size = link.size, platform = platform, saveDir = base.path)
                        count++
                    }
                }
                files.forEach { enqueue(it, "") }
                // Reached only if the whole tree was enqueued. On an exception, tasks already
                // added stay queued and the error is shown instead.
                SnackbarController.show("已添加 $count 个下载任务")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("YunX-DriveFolder", "$platform 下载失败：${e.message}")
                SnackbarController.show(message(e))
            }
        }
    }

    private companion object {
        /**
         * Four characters, each drawn independently from 31 letters and digits that leave out i,
         * l, o, 0 and 1.
         */
        fun randomPwd(): String = (1..4).map { "abcdefghjkmnpqrstuvwxyz23456789".random() }.joinToString("")
    }
}
