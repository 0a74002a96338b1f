/*
 * Runs the GuangYa file page on its own rather than through DriveFolderViewModel. A folder path
 * drives listings into a state flow, a separate move path lists destination folders, and a
 * snapshot-state selection list feeds batch actions. The login flow drives the page: it loads the
 * root on login and shows an error on logout. Batch actions use the selection in multi-select mode
 * and actionTarget otherwise. Each call fetches a token from the repository and fails with the
 * expiry message when none comes back. operate shows the outcome and, when given a message,
 * reloads the folder.
 */
package com.eldeza.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.download.DownloadPlatform
import com.eldeza.app.data.network.GuangYaApi
import com.eldeza.app.data.network.createDir
import com.eldeza.app.data.network.createShare
import com.eldeza.app.data.network.listCloudFiles
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.repository.GuangYaAccountRepository
import com.eldeza.app.ui.SnackbarController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/**
 * 光鸭文件页：浏览自己网盘（面包屑回到任一级）、多选，新建文件夹、重命名、移动、删除、分享（提取码与
 * 有效期）和下载（文件夹连同其中文件，按目录结构放进下载目录）。令牌由 [repository] 给出并按需刷新。
 */
class GuangYaCloudViewModel(
    private val api: GuangYaApi,
    private val repository: GuangYaAccountRepository,
    private val manager: DownloadManager,
    loggedIn: Flow<Boolean>,
) : ViewModel() {

    private val _uiState = MutableStateFlow<GuangYaCloudUiState>(GuangYaCloudUiState.Loading)
    val uiState: StateFlow<GuangYaCloudUiState> = _uiState.asStateFlow()

    var multiSelectMode by mutableStateOf(false)
        private set
    /**
     * A snapshot-state list, so the UI recomposes on additions and removals.
     */
    val selected = mutableStateListOf<ShareFile>()
    var isOperating by mutableStateOf(false)
        private set

    /** 操作面板针对的文件。 */
    var actionTarget by mutableStateOf<ShareFile?>(null)

    /**
     * Plain list of opened folders; an empty list means the root, which the API addresses by an
     * empty id.
     */
    private val path = mutableListOf<ShareFile>()
    private var loadJob: Job? = null

    /** 移动浏览：当前目录下的子文件夹与目录名。 */
    private val _moveFolders = MutableStateFlow<List<ShareFile>>(emptyList())
    val moveFolders: StateFlow<List<ShareFile>> = _moveFolders.asStateFlow()
    var moveDirName by mutableStateOf(ROOT_NAME)
        private set
    /**
     * Folders entered in the move browser, kept separately from path.
     */
    private val movePath = mutableListOf<ShareFile>()
    private var moveLoadJob: Job? = null

    init {
        viewModelScope.launch {
            // distinctUntilChanged keeps repeated true values from reloading the root again.
            loggedIn.distinctUntilChanged().collect { if (it) loadRoot() else _uiState.value = GuangYaCloudUiState.Error(LOGIN_FIRST) }
        }
    }

    fun loadRoot() {
        path.clear()
        load()
    }

    fun refresh() = load()

    fun openFolder(dir: ShareFile) {
        // Pushes whatever is given; the caller decides that it is a folder.
        path += dir
        load()
    }

    /** 面包屑：跳到第 [level] 级（0 = 根目录）。 */
    fun navigateTo(level: Int) {
        // Pops from the end until level folders remain. A level at or above the size keeps the
        // path and just reloads.
        while (path.size > level) path.removeAt(path.lastIndex)
        load()
    }

    /**
     * At the root this reloads the root instead of reporting that nothing was popped.
     */
    fun goBack() = navigateTo((path.size - 1).coerceAtLeast(0))

    /**
     * The root is the empty id.
     */
    private val currentDir get() = path.lastOrNull()?.fid.orEmpty()

    private fun load() {
        // Any selection is dropped on every load, including reloads after an operation.
        exitMultiSelect()
        loadJob?.cancel()
        val dir = currentDir
        val names = path.map { it.fname }
        loadJob = viewModelScope.launch {
            _uiState.value = GuangYaCloudUiState.Loading
            _uiState.value = try {
                GuangYaCloudUiState.Loaded(api.listCloudFiles(dir, token()), names, dir)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                GuangYaCloudUiState.Error(e.message ?: "加载失败")
            }
        }
    }

    /**
     * error here is Kotlin's standard function, which throws IllegalStateException. Its message
     * reaches the error state or the snackbar.
     */
    private suspend fun token(): String = repository.ensureAccessToken() ?: error(EXPIRED)

    // ---- 选择 ----

    fun toggleSelect(file: ShareFile) {
        // remove returns false when the file is absent, so the same call adds it. Multi-select
        // ends when the last item is removed.
        if (!selected.remove(file)) selected += file
        multiSelectMode = selected.isNotEmpty()
    }

    fun enterMultiSelect(file: ShareFile) {
        multiSelectMode = true
        // Avoids a duplicate entry, since the list allows them.
        if (file !in selected) selected += file
    }

    fun selectAll() {
        // Does nothing unless a listing is loaded. An empty listing leaves multi-select off.
        val files = (uiState.value as? GuangYaCloudUiState.Loaded)?.files ?: return
        selected.clear()
        selected += files
        multiSelectMode = files.isNotEmpty()
    }

    fun exitMultiSelect() {
        selected.clear()
        multiSelectMode = false
    }

    /** 批量操作的对象：多选时为所选，否则为操作面板的文件。 */
    private fun targets(): List<ShareFile> = if (multiSelectMode) selected.toList() else listOfNotNull(actionTarget)

    // ---- 操作 ----

    fun createFolder(name: String) = operate("已新建文件夹") { api.createDir(currentDir, name, it) }

    /**
     * Passes the name as given, with no trimming or blank check.
     */
    fun rename(file: ShareFile, name: String) = operate("已重命名") { api.renameFile(file.fid, name, it) }

    fun deleteSelected() {
        val files = targets()
        // files is captured before operate runs, because operate's reload clears the selection.
        operate("已删除 ${files.size} 项") { api.deleteFiles(files.map { f -> f.fid }, it) }
    }

    /** 为所选（或操作面板的文件）建分享；[expireDays] 为 null 或 0 表示永久。返回链接与提取码，失败时 null。 */
    suspend fun share(passcode: String?, expireDays: Int?): String? {
        // With nothing targeted, returns null without calling the API.
        val files = targets().ifEmpty { return null }
        return try {
            // The first file's name is passed along with all the ids.
            val info = api.createShare(files.map { it.fid }, files.first().fname, passcode, expireDays, token())
            // A blank passcode yields the bare URL; otherwise the code is appended after the URL.
            if (info.passcode.isBlank()) info.shareUrl else "${info.shareUrl} 提取码：${info.passcode}"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SnackbarController.show(e.message ?: "创建分享失败")
            null
        }
    }

    fun openMoveRoot() {
        movePath.clear()
        loadMoveFolders()
    }

    fun openMoveFolder(dir: ShareFile) {
        movePath += dir
        loadMoveFolders()
    }

    /** 移动列表里点一项：文件夹则进入。 */
    fun selectFileForMove(file: ShareFile) {
        // Files are ignored.
        if (file.isdir) openMoveFolder(file)
    }

    fun moveBack() {
        // At the root this still reloads the root.
        if (movePath.isNotEmpty()) movePath.removeAt(movePath.lastIndex)
        loadMoveFolders()
    }

    /** 把所选（或操作面板的文件）移到移动浏览的当前目录。 */
    fun moveHere() {
        val files = targets()
        // The root is the empty id, as it is for listings.
        val target = movePath.lastOrNull()?.fid.orEmpty()
        // Nested moves are kept off by loadMoveFolders, which hides the moved items so the browser
        // cannot enter them.
        operate("已移动 ${files.size} 项") { api.moveFiles(files.map { f -> f.fid }, target, it) }
    }

    private fun loadMoveFolders() {
        moveDirName = movePath.lastOrNull()?.fname ?: ROOT_NAME
        val dir = movePath.lastOrNull()?.fid.orEmpty()
        // Captured from targets() on each load, so the moved items and everything below them never
        // appear as destinations.
        val moving = targets().map { it.fid }.toSet()
        moveLoadJob?.cancel()
        moveLoadJob = viewModelScope.launch {
            _moveFolders.value = emptyList()
            // Cleared first so the old folder list is not shown while this one loads; only folders
            // not being moved remain. runCatching also catches cancellation, so the code rethrows
            // it by hand.
            _moveFolders.value = runCatching { api.listCloudFiles(dir, token()).filter { it.isdir && it.fid !in moving } }
                .getOrElse { if (it is CancellationException) throw it; SnackbarController.show(it.message ?: "加载失败"); emptyList() }
        }
    }

    // ---- 下载 ----

    fun download(file: ShareFile, saveDir: String? = null) = startDownloads(listOf(file), saveDir)

    /** 下载所选；文件夹里的文件放进同名子目录。[saveDir] 为 null 时用设置的下载目录。 */
    fun downloadSelected(saveDir: String? = null) = startDownloads(targets(), saveDir)

    private fun startDownloads(files: List<ShareFile>, saveDir: String?) {
        // With no targets, nothing is queued and the selection is kept.
        if (files.isEmpty()) return
        // downloadSelected has already evaluated targets() as its argument, so the selection is
        // read before this clears it.
        exitMultiSelect()
        // done is null, so no reload follows; the count message comes from inside the block.
        operate(null) { token ->
            var count = 0
            suspend fun enqueue(file: ShareFile, prefix: String) {
                if (file.isdir) {
                    // Each folder level adds its name to the prefix: folder A holding B/x.mp4
                    // gives "A/B/x.mp4".
                    api.listCloudFiles(file.fid, token).forEach { enqueue(it, "$prefix${file.fname}/") }
                } else {
                    val link = api.getDownloadLink(file, token)
                    // saveDir is passed unchanged, and a null value is left for the manager to
                    // handle.
                    manager.enqueue(link.downloadUrl, prefix + link.fileName, size = link.size, platform = DownloadPlatform.GUANGYA, saveDir = saveDir)
                    count++
                }
            }
            files.forEach { enqueue(it, "") }
            SnackbarController.show("已添加 $count 个下载任务")
        }
    }

    /** 带令牌执行一个操作：期间 [isOperating]，结束后提示 [done] 并刷新当前目录；失败提示原因。 */
    private fun operate(done: String?, block: suspend (String) -> Unit) {
        viewModelScope.launch {
            isOperating = true
            try {
                block(token())
                if (done != null) {
                    SnackbarController.show(done)
                    // Only operations with a message reload, and that reload also clears the
                    // selection.
                    load()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SnackbarController.show(e.message ?: "操作失败")
            } finally {
                isOperating = false
            }
        }
    }

    class Factory(
        private val api: GuangYaApi,
        private val repository: GuangYaAccountRepository,
        private val manager: DownloadManager,
        private val loggedIn: Flow<Boolean>,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            require(modelClass == GuangYaCloudViewModel::class)
            return GuangYaCloudViewModel(api, repository, manager, loggedIn) as T
        }
    }

    private companion object {
        const val ROOT_NAME = "光鸭云盘"
        const val LOGIN_FIRST = "请先登录光鸭云盘"
        const val EXPIRED = "光鸭登录已过期，请重新登录"
    }
}
