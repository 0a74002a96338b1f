/*
 * Runs the 115 file page directly on ViewModel, without the shared folder base. The main view and
 * the move sheet each keep a mutable stack of opened folders, with "0" as the root id. Each
 * listing runs as a cancellable job that writes a Loaded or Error state. loadRoot first fetches
 * the account info for the header and then lists the root. Changes go through operate, which gets
 * the current cookie from cookie on each call, allows one operation at a time and refreshes when a
 * done message is set.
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
import com.eldeza.app.data.download.DownloadPlatform
import com.eldeza.app.data.network.Pan115Api
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.SnackbarController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/**
 * 115 网盘文件页：浏览自己网盘（目录栈 + 面包屑，页头带 Cookie 状态、邮箱与用户号）、多选、下载（文件夹展开后逐个入队
 * [DownloadManager]）、新建文件夹、重命名、移动（另有一份只列文件夹的移动浏览状态）、删除、分享。
 * 每次操作现取 [cookie]（当前主账号），未登录时提示登录。状态都是 Compose 状态，界面直接读取。
 */
class Pan115CloudViewModel(
    private val api: Pan115Api,
    private val cookie: suspend () -> String?,
    private val manager: DownloadManager,
    loggedIn: Flow<Boolean>,
) : ViewModel() {

    var uiState by mutableStateOf<Pan115CloudUiState>(Pan115CloudUiState.Loading)
        private set

    /** 移动面板浏览到的目录（只列文件夹）。 */
    var moveUiState by mutableStateOf<Pan115CloudUiState>(Pan115CloudUiState.Loading)
        private set

    var multiSelectMode by mutableStateOf(false)
        private set

    var selected by mutableStateOf<Set<ShareFile>>(emptySet())
        private set

    /** 操作面板针对的文件。 */
    val actionTarget: ShareFile? get() = target
    /**
     * Exposed read-only as actionTarget, and only setActionTarget writes it.
     */
    private var target by mutableStateOf<ShareFile?>(null)

    var isOperating by mutableStateOf(false)
        private set

    /** 进入的目录，根目录在栈外。 */
    private val dirs = mutableListOf<ShareFile>()
    private val moveDirs = mutableListOf<ShareFile>()

    /** 正在进行的目录读取，新的读取开始时取消。 */
    private var refreshJob: Job? = null
    private var moveJob: Job? = null

    /** 页头的账号信息，[loadRoot] 时取得。 */
    private var user: Pan115Api.UserInfo? = null

    init {
        // 登录（或切换主账号）后回到根目录重新加载；退出登录后显示未登录。
        viewModelScope.launch {
            loggedIn.collect { if (it) loadRoot() else uiState = Pan115CloudUiState.Error("尚未登录 115 网盘") }
        }
    }

    /**
     * Returns the top of the stack, or "0" for the root.
     */
    private fun dirOf(stack: List<ShareFile>) = stack.lastOrNull()?.fid ?: "0"

    /** 回到根目录并重新读取账号信息。 */
    fun loadRoot() {
        dirs.clear()
        exitMultiSelect()
        uiState = Pan115CloudUiState.Loading
        viewModelScope.launch {
            user = try {
                // With no cookie, user becomes null and the listing still runs; requireCookie then
                // reports that the user is not logged in.
                cookie()?.let { api.fetchUserInfo(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                uiState = Pan115CloudUiState.Error(e.message ?: "加载失败")
                // A failed account lookup ends the load here, without listing the folder.
                return@launch
            }
            refresh()
        }
    }

    fun refresh() {
        // The names and folder id are read before launching, so the job lists the folder that was
        // current when refresh was called.
        val names = dirs.map { it.fname }
        val dir = dirOf(dirs)
        // refresh does not set Loading itself; openDir and loadRoot do. A plain refresh therefore
        // keeps the old list on screen until the new one arrives.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            uiState = try {
                val files = api.listFiles(dir, requireCookie())
                val u = user
                // user is null when there was no cookie or the lookup has not finished. In that
                // case the header shows "Cookie 已失效" with an empty email and id.
                Pan115CloudUiState.Loaded(files, names, dir, if (u != null) "Cookie 有效" else "Cookie 已失效", u?.email.orEmpty(), u?.userId.orEmpty())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Pan115CloudUiState.Error(e.message ?: "加载失败")
            }
        }
    }

    fun openDir(file: ShareFile) {
        dirs += file
        exitMultiSelect()
        uiState = Pan115CloudUiState.Loading
        refresh()
    }

    /** 面包屑跳转：0 为根目录，n 为第 n 级目录。 */
    fun navigateToLevel(level: Int) {
        // Removes folders until at most level remain. With three open, level 1 keeps the first
        // one; a level larger than the stack changes nothing.
        while (dirs.size > level) dirs.removeAt(dirs.lastIndex)
        exitMultiSelect()
        refresh()
    }

    fun setActionTarget(file: ShareFile) {
        target = file
    }

    fun toggleSelect(file: ShareFile) {
        selected = if (file in selected) selected - file else selected + file
        // Multi-select is switched on even when this deselects the last item, and only
        // exitMultiSelect turns it off.
        multiSelectMode = true
    }

    fun toggleSelectAll(files: List<ShareFile>) {
        // Only the sizes are compared: selecting 2 of 2 clears the selection, and anything else
        // selects the whole given list. Multi-select mode is left as it is.
        selected = if (selected.size == files.size) emptySet() else files.toSet()
    }

    fun exitMultiSelect() {
        multiSelectMode = false
        selected = emptySet()
    }

    fun downloadSelected(dir: String? = null) {
        // The selection is copied before it is cleared.
        val files = selected.toList()
        exitMultiSelect()
        download(files, dir)
    }

    /** 下载 [files]（文件夹连同其中的子文件夹）到 [dir]，null 为设置里的下载目录。 */
    fun download(files: List<ShareFile>, dir: String? = null) = operate(null) { c ->
        val base = dir ?: manager.downloadDirProvider()
        var count = 0
        // When dir is null, base falls back to the manager's download directory provider. Folders
        // are listed with the same cookie, and names get a folder prefix, so "a.txt" in "Docs"
        // becomes "Docs/a.txt". Only files are counted.
        suspend fun enqueue(f: ShareFile, prefix: String) {
            if (f.isdir) {
                api.listFiles(f.fid, c).forEach { enqueue(it, "$prefix${f.fname}/") }
            } else {
                val link = api.getDownloadLink(f, c)
                // Each file gets its own link lookup, and the task carries headers built from the
                // cookie.
                manager.enqueue(link.downloadUrl, prefix + link.fileName, Pan115Api.downloadHeaders(c), link.size, DownloadPlatform.PAN115, saveDir = base)
                count++
            }
        }
        files.forEach { enqueue(it, "") }
        SnackbarController.show("已加入下载队列：$count 个文件")
    }

    fun createFolder(name: String) = operate("已新建文件夹") { c -> api.createFolder(dirOf(dirs), name, c) }

    fun rename(file: ShareFile, name: String) = operate("已重命名") { c -> api.rename(file.fid, name, c) }

    fun delete(files: List<ShareFile>) = operate("已删除") { c ->
        api.delete(files.map { it.fid }, c)
        // The selection is cleared only after the delete call returns, so a failure keeps it.
        exitMultiSelect()
    }

    fun openMoveRoot() {
        moveDirs.clear()
        loadMoveDir()
    }

    fun openMoveFolder(dir: ShareFile) {
        moveDirs += dir
        loadMoveDir()
    }

    /** 把 [files] 移到移动面板当前所在的目录。 */
    fun moveHere(files: List<ShareFile>) {
        // The destination is read at call time, so browsing the sheet later does not change it.
        val dest = dirOf(moveDirs)
        operate("已移动") { c ->
            api.move(files.map { it.fid }, dest, c)
            exitMultiSelect()
        }
    }

    /** 建分享，返回带访问码的链接；失败时提示并返回 null。 */
    suspend fun share(files: List<ShareFile>): String? = try {
        // There is no busy guard here. A missing cookie becomes the snackbar message "请先登录 115
        // 网盘".
        api.createShare(files.map { it.fid }, requireCookie())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SnackbarController.show(e.message ?: "分享失败")
        null
    }

    private fun loadMoveDir() {
        val names = moveDirs.map { it.fname }
        val dir = dirOf(moveDirs)
        moveUiState = Pan115CloudUiState.Loading
        moveJob?.cancel()
        moveJob = viewModelScope.launch {
            moveUiState = try {
                // The account fields are empty strings because the sheet shows no header.
                Pan115CloudUiState.Loaded(api.listFiles(dir, requireCookie()).filter { it.isdir }, names, dir, "", "", "")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Pan115CloudUiState.Error(e.message ?: "加载失败")
            }
        }
    }

    private suspend fun requireCookie(): String = cookie() ?: throw IllegalStateException("请先登录 115 网盘")

    /** 一次只做一项操作：做完提示 [done]（失败时提示原因）并刷新当前目录。 */
    private fun operate(done: String?, block: suspend (String) -> Unit) {
        // A call made while another operation is running is ignored without any message.
        if (isOperating) return
        isOperating = true
        viewModelScope.launch {
            try {
                // The cookie is looked up once per operation. If it is missing, the
                // IllegalStateException is reported by the catch below.
                block(requireCookie())
                done?.let { SnackbarController.show(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SnackbarController.show(e.message ?: "操作失败")
            } finally {
                isOperating = false
            }
            // This sits outside the try, so the refresh follows both success and a handled failure
            // whenever done is set. Download passes null and never refreshes, and cancellation
            // leaves before reaching this line.
            if (done != null) refresh()
        }
    }

    class Factory(
        private val api: Pan115Api,
        private val cookie: suspend () -> String?,
        private val manager: DownloadManager,
        private val loggedIn: Flow<Boolean>,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            require(modelClass == Pan115CloudViewModel::class)
            return Pan115CloudViewModel(api, cookie, manager, loggedIn) as T
        }
    }
}
