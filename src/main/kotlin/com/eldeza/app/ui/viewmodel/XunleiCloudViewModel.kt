/*
 * Backs the Xunlei cloud file screen with Compose state that only this view model writes. Browsing
 * keeps a stack of (fid, name) pairs: each navigation rewrites the stack and calls refresh, which
 * lists the top folder and publishes Loading, then Loaded or Error. The move dialog runs the same
 * scheme on its own stack and state, but lists folders only. Changes go through operate, which
 * runs one at a time and, on success, clears the selection and reloads the listing. Downloads walk
 * selected folders recursively and queue each file under its path relative to the selection.
 */
package com.eldeza.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.SnackbarController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/**
 * 迅雷网盘文件页：浏览（路径栈，根目录 fid 为空串）、多选、新建文件夹、重命名、移动、删除、分享，
 * 以及经 [manager] 下载（文件夹展开成其中的文件，按目录结构存放）。令牌每次调用时读取。
 */
class XunleiCloudViewModel(
    private val api: XunleiApi,
    private val accessToken: suspend () -> String?,
    private val captchaToken: suspend () -> String?,
    private val userId: suspend () -> String?,
    private val manager: DownloadManager,
) : ViewModel() {

    var uiState by mutableStateOf<XunleiCloudUiState>(XunleiCloudUiState.Loading)
        private set

    /** 移动对话框里浏览到的目录。 */
    var moveUiState by mutableStateOf<XunleiCloudUiState>(XunleiCloudUiState.Loading)
        private set

    var multiSelectMode by mutableStateOf(false)
        private set
    var selected by mutableStateOf<Set<ShareFile>>(emptySet())
        private set
    var isOperating by mutableStateOf(false)
        private set

    /** 操作面板针对的文件。 */
    var actionTarget by mutableStateOf<ShareFile?>(null)

    /**
     * An empty list means the root, whose fid is the empty string.
     */
    private var path = listOf<Pair<String, String>>() // (fid, name) below the root
    private var movePath = listOf<Pair<String, String>>()
    private var refreshJob: Job? = null
    private var moveJob: Job? = null

    /**
     * The fid of the folder being shown, or "" at the root.
     */
    private val dirFid get() = path.lastOrNull()?.first.orEmpty()

    /**
     * The three token suppliers are read on every call, and a null becomes "". They are passed in
     * the order access token, captcha token, user id, which is the order the a, c, u lambdas
     * expect.
     */
    private suspend fun <T> call(block: suspend (String, String, String) -> T): T =
        block(accessToken().orEmpty(), captchaToken().orEmpty(), userId().orEmpty())

    fun refresh() {
        // Snapshot the stack so that the state this job publishes matches the folder it actually
        // listed, even if navigation happens while it runs.
        val target = path
        uiState = XunleiCloudUiState.Loading
        // Cancel the previous load so that a slower, older listing cannot overwrite a newer one.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            uiState = try {
                val files = call { a, c, u -> api.listFiles(target.lastOrNull()?.first.orEmpty(), a, c, u) }
                XunleiCloudUiState.Loaded(files, target.map { it.second }, target.lastOrNull()?.first.orEmpty())
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled load ends quietly instead of turning into an Error
                // state.
                throw e
            } catch (e: Exception) {
                XunleiCloudUiState.Error(e.message ?: "加载失败")
            }
        }
    }

    fun openFolder(file: ShareFile) {
        // Opening a plain file does nothing.
        if (!file.isdir) return
        path = path + (file.fid to file.fname)
        refresh()
    }

    /** 跳到第 [level] 层（0 为根目录）。 */
    fun navigateToLevel(level: Int) {
        // The level is clamped to the stack size. With two folders open, level 5 keeps both and
        // level -1 keeps none. At the root, goBack asks for level -1, so it stays at the root and
        // reloads.
        path = path.take(level.coerceIn(0, path.size))
        exitMultiSelect()
        refresh()
    }

    fun goBack() = navigateToLevel(path.size - 1)

    fun toggleSelect(file: ShareFile) {
        // Any toggle turns on multi-select mode. Removing the last item leaves the mode on with an
        // empty set.
        selected = if (file in selected) selected - file else selected + file
        multiSelectMode = true
    }

    fun toggleSelectAll(files: List<ShareFile>) {
        // Only the counts are compared. With 3 files and 3 selected, everything is cleared; with 2
        // of 3 selected, all three become selected.
        selected = if (selected.size == files.size) emptySet() else files.toSet()
    }

    fun exitMultiSelect() {
        multiSelectMode = false
        selected = emptySet()
    }

    /**
     * The name is trimmed and the folder is created in the folder being shown.
     */
    fun createFolder(name: String) = operate("文件夹已创建") { a, c, u -> api.createFolder(dirFid, name.trim(), a, c, u) }

    fun rename(file: ShareFile, name: String) = operate("已重命名") { a, c, u -> api.rename(file.fid, name.trim(), a, c, u) }

    /** 删除 [files]（默认已选的）。 */
    fun deleteSelected(files: Collection<ShareFile> = selected) =
        operate("已删除 ${files.size} 项") { a, c, u -> api.deleteFiles(files.map { it.fid }, a, c, u) }

    /** 把 [files]（默认已选的）移到移动对话框当前所在的目录。 */
    fun moveSelectedHere(files: Collection<ShareFile> = selected) {
        // The destination is read now, before the job starts, so browsing in the dialog afterwards
        // does not change it. An empty fid means the root.
        val target = movePath.lastOrNull()?.first.orEmpty()
        operate("已移动 ${files.size} 项") { a, c, u -> api.moveFiles(files.map { it.fid }, target, a, c, u) }
    }

    /** 分享 [files]（默认已选的），返回链接与提取码的文本；失败时提示并返回 null。 */
    suspend fun share(files: Collection<ShareFile> = selected): String? = try {
        // The share takes the first file's name as its title.
        val info = call { a, c, u -> api.createShare(files.map { it.fid }, files.first().fname, a, c, u) }
        "${info.shareUrl}?pwd=${info.passcode}  提取码：${info.passcode}"
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The failure is shown as a snackbar and the caller receives null instead of an exception.
        SnackbarController.show("分享失败：${e.message}")
        null
    }

    fun openMoveRoot() {
        movePath = emptyList()
        loadMove()
    }

    fun openMoveFolder(dir: ShareFile) {
        movePath = movePath + (dir.fid to dir.fname)
        loadMove()
    }

    fun moveBack() {
        // At the root, dropLast returns an empty list, so the dialog stays at the root.
        movePath = movePath.dropLast(1)
        loadMove()
    }

    private fun loadMove() {
        val target = movePath
        moveUiState = XunleiCloudUiState.Loading
        moveJob?.cancel()
        moveJob = viewModelScope.launch {
            moveUiState = try {
                val files = call { a, c, u -> api.listFiles(target.lastOrNull()?.first.orEmpty(), a, c, u) }
                // Only folders are kept because a move needs a folder as its destination.
                XunleiCloudUiState.Loaded(files.filter { it.isdir }, target.map { it.second }, target.lastOrNull()?.first.orEmpty())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                XunleiCloudUiState.Error(e.message ?: "加载失败")
            }
        }
    }

    /** 下载已选的文件（文件夹展开）到 [dir]，null 为设置里的下载目录。 */
    fun downloadSelected(dir: String? = null) = download(selected.toList(), dir)

    fun download(files: List<ShareFile>, dir: String? = null) {
        if (files.isEmpty()) return
        // The selection is cleared right away, before any link is fetched.
        exitMultiSelect()
        viewModelScope.launch {
            try {
                // A null dir falls back to the download manager's directory, which is resolved
                // inside the coroutine.
                val base = dir ?: manager.downloadDirProvider()
                val count = enqueue(files, base)
                SnackbarController.show("已添加 $count 个下载任务")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SnackbarController.show("下载失败：${e.message}")
            }
        }
    }

    /**
     * The calls run one after another: one listFiles per folder and one getDownloadLink per file.
     * Each prefix adds the folder's name, so a file c.txt inside folder A/B is queued as
     * "A/B/c.txt". Only files are counted, so an empty folder adds 0. If a call throws, the rest
     * are skipped, while files already queued stay in the queue.
     */
    private suspend fun enqueue(files: List<ShareFile>, saveDir: String, prefix: String = ""): Int {
        var count = 0
        for (file in files) {
            if (file.isdir) {
                count += enqueue(call { a, c, u -> api.listFiles(file.fid, a, c, u) }, saveDir, "$prefix${file.fname}/")
            } else {
                val link = call { a, c, u -> api.getDownloadLink(file, a, c, u) }
                manager.enqueue(link.downloadUrl, prefix + link.fileName, size = link.size, platform = "xunlei", saveDir = saveDir)
                count++
            }
        }
        return count
    }

    /**
     * While a change is running, a second request is dropped, not queued. On success the selection
     * is cleared and the listing reloads. On failure the selection is kept, and finally always
     * clears the busy flag.
     */
    private fun operate(done: String, block: suspend (String, String, String) -> Unit) {
        if (isOperating) return
        isOperating = true
        viewModelScope.launch {
            try {
                call(block)
                SnackbarController.show(done)
                exitMultiSelect()
                refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SnackbarController.show("操作失败：${e.message}")
            } finally {
                isOperating = false
            }
        }
    }

    class Factory(
        private val api: XunleiApi,
        private val accessToken: suspend () -> String?,
        private val captchaToken: suspend () -> String?,
        private val userId: suspend () -> String?,
        private val manager: DownloadManager,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Any other class fails with IllegalArgumentException.
            require(modelClass == XunleiCloudViewModel::class)
            return XunleiCloudViewModel(api, accessToken, captchaToken, userId, manager) as T
        }
    }
}
