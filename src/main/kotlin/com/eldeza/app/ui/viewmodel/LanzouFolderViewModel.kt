/*
 * Holds the folder browsing and file-operation state shared by the two Lanzou pages. Subclasses
 * supply the network calls by implementing the abstract suspend methods. The main view keeps a
 * path of opened folders below the root. The move sheet keeps its own movePath and a folders-only
 * listing, so the two can be browsed independently. Every listing goes through load, which turns
 * exceptions into an Error state and calls forgetLogin. Every change goes through operate, which
 * allows one at a time, shows a snackbar and, on success, clears the selection and reloads.
 */
package com.eldeza.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.SnackbarController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 蓝奏云与蓝奏云优享版文件页共用的浏览与操作：当前目录（[uiState]，带路径名）、移动面板的目录
 * （[moveUiState]，只列文件夹）、多选，以及新建、重命名、移动、删除、分享、下载。操作进行中
 * [isOperating] 为 true，结束后以 [SnackbarController] 提示并刷新当前目录。各网盘给出具体的接口调用。
 */
abstract class LanzouFolderViewModel(
    private val manager: DownloadManager,
    private val rootId: String,
    private val rootName: String,
    private val platform: String,
) : ViewModel() {
    var uiState by mutableStateOf<LanzouCloudUiState>(LanzouCloudUiState.Loading)
        private set
    var moveUiState by mutableStateOf<LanzouCloudUiState>(LanzouCloudUiState.Loading)
        private set
    var multiSelectMode by mutableStateOf(false)
        private set
    var selected by mutableStateOf<Set<ShareFile>>(emptySet())
        private set
    var isOperating by mutableStateOf(false)
        private set

    /** 已打开的文件夹（根目录之下），移动面板另有一份。 */
    private var path = emptyList<ShareFile>()
    private var movePath by mutableStateOf(emptyList<ShareFile>())
    /**
     * Kept so that a newer listing cancels the older one. Without this, a slow earlier response
     * could overwrite the folder the user has since opened.
     */
    private var loadJob: Job? = null
    private var moveJob: Job? = null

    /** 移动面板当前目录的名字。 */
    val moveDirName: String get() = movePath.lastOrNull()?.fname ?: rootName

    protected abstract suspend fun list(folderId: String): List<ShareFile>
    protected abstract suspend fun create(parentId: String, name: String)
    protected abstract suspend fun renameFile(file: ShareFile, name: String)
    protected abstract suspend fun moveFiles(files: List<ShareFile>, targetId: String)
    protected abstract suspend fun deleteFiles(files: List<ShareFile>)
    /** 分享的文字（链接与提取码）。 */
    protected abstract suspend fun shareFiles(files: List<ShareFile>): String
    protected abstract suspend fun downloadUrl(file: ShareFile): String
    /** 出错后丢掉缓存的登录参数，下次重新取。 */
    protected open fun forgetLogin() {}

    /**
     * This is the id of the folder the main view shows, and rootId when path is empty.
     */
    private val currentId get() = path.lastOrNull()?.fid ?: rootId

    fun loadRoot() {
        path = emptyList()
        refresh()
    }

    fun refresh() {
        loadJob?.cancel()
        uiState = LanzouCloudUiState.Loading
        loadJob = viewModelScope.launch { uiState = load(path) }
    }

    fun openFolder(dir: ShareFile) {
        // Files that are not folders are ignored.
        if (!dir.isdir) return
        exitMultiSelect()
        path = path + dir
        refresh()
    }

    /** 面包屑跳转：0 为根目录，n 为第 n 层文件夹。 */
    fun navigateToLevel(level: Int) {
        exitMultiSelect()
        // take(level) keeps the first level folders. With path [A, B, C], level 1 leaves [A], and
        // level 0 returns to the root.
        path = path.take(level)
        refresh()
    }

    fun toggleSelect(file: ShareFile) {
        selected = if (file in selected) selected - file else selected + file
        // Multi-select turns off on its own when the last item is deselected.
        multiSelectMode = selected.isNotEmpty()
    }

    fun toggleSelectAll(files: List<ShareFile>) {
        // Only the sizes are compared. If 3 items are selected and the list has 3 files,
        // everything is cleared; otherwise the whole list is selected. Multi-select stays on even
        // after the selection is cleared.
        selected = if (selected.size == files.size) emptySet() else files.toSet()
        multiSelectMode = true
    }

    fun exitMultiSelect() {
        selected = emptySet()
        multiSelectMode = false
    }

    fun openMoveRoot() {
        movePath = emptyList()
        loadMove()
    }

    fun openMoveFolder(dir: ShareFile) {
        movePath = movePath + dir
        loadMove()
    }

    private fun loadMove() {
        moveUiState = LanzouCloudUiState.Loading
        moveJob?.cancel()
        moveJob = viewModelScope.launch {
            // Uses the same load as the main view and then drops non-folders. Error and Loading
            // pass through unchanged.
            moveUiState = when (val s = load(movePath)) {
                is LanzouCloudUiState.Loaded -> s.copy(files = s.files.filter { it.isdir })
                else -> s
            }
        }
    }

    private suspend fun load(at: List<ShareFile>): LanzouCloudUiState = try {
        // Loaded carries the files, the folder names for the breadcrumb, and the id of the listed
        // folder (rootId at the top).
        LanzouCloudUiState.Loaded(list(at.lastOrNull()?.fid ?: rootId), at.map { it.fname }, at.lastOrNull()?.fid ?: rootId)
    } catch (e: CancellationException) {
        // Cancellation is rethrown, so a replaced job ends quietly instead of turning into an
        // Error state.
        throw e
    } catch (e: Exception) {
        forgetLogin()
        LanzouCloudUiState.Error(e.message ?: "加载失败")
    }

    /**
     * The name is trimmed, and the folder is created in the folder currently open in the main
     * view.
     */
    fun createFolder(name: String) = operate("已新建文件夹") { create(currentId, name.trim()) }

    fun rename(file: ShareFile, name: String) = operate("已重命名") { renameFile(file, name.trim()) }

    fun delete(files: List<ShareFile>) = operate("已删除 ${files.size} 项") { deleteFiles(files) }

    fun deleteSelected() = delete(selected.toList())

    /** 把 [files] 移到移动面板当前所在的目录。 */
    fun moveHere(files: List<ShareFile>) {
        // The target is read at call time, so browsing the move sheet afterwards does not change
        // where these files go.
        val target = movePath.lastOrNull()?.fid ?: rootId
        operate("已移动 ${files.size} 项") { moveFiles(files, target) }
    }

    fun moveSelectedHere() = moveHere(selected.toList())

    /** 分享 [files]，返回链接与提取码的文字；失败时提示原因并返回 null。 */
    suspend fun share(files: List<ShareFile>): String? = try {
        // Cancellation propagates. Other failures are reported here rather than through operate,
        // and isOperating is left untouched.
        shareFiles(files)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SnackbarController.show(e.message ?: "分享失败")
        null
    }

    suspend fun shareSelected(): String? = share(selected.toList())

    /** 下载 [files] 到 [dir]（null 为设置里的下载目录）；文件夹按原目录结构展开。 */
    fun download(files: List<ShareFile>, dir: String? = null) = operate(null) {
        var count = 0
        // Recurses into folders through list and builds the relative path as it goes. For example,
        // a.txt in Docs inside Work becomes "Work/Docs/a.txt". Only files increase count.
        suspend fun enqueue(file: ShareFile, prefix: String) {
            if (file.isdir) {
                list(file.fid).forEach { enqueue(it, "$prefix${file.fname}/") }
            } else {
                // dir is passed on as saveDir unchanged, so null leaves the choice to the manager.
                manager.enqueue(url = downloadUrl(file), fileName = prefix + file.fname, size = file.fsize, platform = platform, saveDir = dir)
                count++
            }
        }
        files.forEach { enqueue(it, "") }
        SnackbarController.show("已添加 $count 个下载任务")
    }

    fun downloadSelected(dir: String? = null) {
        // download copies the selection into a list before the selection is cleared.
        download(selected.toList(), dir)
        exitMultiSelect()
    }

    private fun operate(done: String?, block: suspend () -> Unit) {
        // A second call while an operation is running is dropped without any message.
        if (isOperating) return
        isOperating = true
        viewModelScope.launch {
            try {
                block()
                done?.let { SnackbarController.show(it) }
                // When done is null, as in download, clearing the selection and reloading are
                // skipped; download reports its own count instead.
                if (done != null) {
                    exitMultiSelect()
                    refresh()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Lets a subclass that caches login data drop it, so the next call fetches it
                // again.
                forgetLogin()
                SnackbarController.show(e.message ?: "操作失败")
            } finally {
                // Reset in finally, so the guard is released after success, failure or
                // cancellation.
                isOperating = false
            }
        }
    }
}
