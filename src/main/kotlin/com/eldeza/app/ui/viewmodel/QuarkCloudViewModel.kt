/*
 * Defines the Quark page state, one shared ViewModel for Quark and UC (both use QuarkApi), and the
 * two concrete pages. A path is a list of (fid, name) pairs that always starts with ROOT: the last
 * pair is the folder shown, and the pairs after ROOT give the breadcrumb names. Navigation goes
 * through load or loadMove, which store the new path, cancel the previous job and publish a state
 * built by the subclass's state(). Changes go through operate, using a cookie checked by
 * credential().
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
import com.eldeza.app.data.network.QuarkApi
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.SnackbarController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/** 「夸克网盘」文件页的状态：加载中、某目录的文件（[pathNames] 为逐级进入的目录名）、失败提示。 */
sealed interface QuarkCloudUiState {
    data object Loading : QuarkCloudUiState
    data class Loaded(val files: List<ShareFile>, val pathNames: List<String>, val dirFid: String) : QuarkCloudUiState
    data class Error(val message: String) : QuarkCloudUiState
}

/**
 * 夸克 / UC 网盘（同一后端，[QuarkApi]）文件页的共同逻辑：逐级浏览与面包屑、多选、新建文件夹、重命名、
 * 移动（另有一个只看文件夹的移动浏览）、删除、分享（带提取码）、下载（文件夹展开后按目录结构交给
 * [DownloadManager]）。[S] 是各自的界面状态类型，由 [state] 构造。
 */
abstract class QuarkFamilyCloudViewModel<S>(
    private val api: QuarkApi,
    private val cookie: suspend () -> String?,
    private val manager: DownloadManager,
    private val platform: String,
) : ViewModel() {
    /** 由 (文件, 目录名, 目录 fid) 或失败信息构造界面状态；两者都为 null 时是加载中。 */
    protected abstract fun state(loaded: Triple<List<ShareFile>, List<String>, String>?, error: String?): S

    /**
     * state() runs here while the base is being constructed, before subclass properties are
     * initialised, so overrides must not read them.
     */
    var uiState: S by mutableStateOf(state(null, null))
        private set
    /** 移动面板浏览的目录（只列文件夹）。 */
    var moveUiState: S by mutableStateOf(state(null, null))
        private set
    var multiSelectMode by mutableStateOf(false)
        private set
    var selected: Set<ShareFile> by mutableStateOf(emptySet())
        private set
    var isOperating by mutableStateOf(false)
        private set

    /** 单个文件操作面板针对的文件（[openActions] 打开，置 null 关闭）。 */
    var actionTarget: ShareFile? by mutableStateOf(null)

    fun openActions(file: ShareFile) {
        actionTarget = file
    }

    /**
     * The path is never empty. For example, [("0",""), ("f1","Docs")] shows f1 with the breadcrumb
     * ["Docs"].
     */
    private var path = listOf(ROOT)
    private var movePath by mutableStateOf(listOf(ROOT))
    private var loadJob: Job? = null
    private var moveJob: Job? = null

    /** 回到根目录并加载。 */
    fun loadRoot() = load(listOf(ROOT))

    fun refresh() = load(path)

    fun openFolder(file: ShareFile) {
        // Files that are not folders are ignored.
        if (file.isdir) load(path + (file.fid to file.fname))
    }

    /** 面包屑跳转：0 为根目录。 */
    fun navigateToLevel(level: Int) = load(path.take(level + 1))

    /** 返回上级；已在根目录时不动。 */
    fun back() {
        // The root pair is never removed.
        if (path.size > 1) load(path.dropLast(1))
    }

    private fun load(to: List<Pair<String, String>>) {
        // The path is stored before listing, so after a failure it still points at the folder that
        // failed and refresh retries that folder.
        path = to
        exitMultiSelect()
        loadJob?.cancel()
        uiState = state(null, null)
        loadJob = viewModelScope.launch {
            uiState = try {
                // The last pair is the folder that is listed, and drop(1) removes ROOT from the
                // names. navigateToLevel keeps level + 1 pairs for the same reason: level 1 on
                // [ROOT, A, B] keeps [ROOT, A].
                val files = api.listAll(to.last().first, credential())
                state(Triple(files, to.drop(1).map { it.second }, to.last().first), null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                state(null, e.message ?: "加载失败")
            }
        }
    }

    fun toggleSelect(file: ShareFile) {
        selected = if (file in selected) selected - file else selected + file
        // Multi-select stays on even after the last item is deselected.
        multiSelectMode = true
    }

    fun toggleSelectAll(files: List<ShareFile>) {
        // Only the sizes are compared: with 4 of 4 selected the selection is cleared, and
        // otherwise all the given files are selected.
        selected = if (selected.size == files.size) emptySet() else files.toSet()
        multiSelectMode = true
    }

    fun exitMultiSelect() {
        selected = emptySet()
        multiSelectMode = false
    }

    /**
     * The parent is the folder shown in the main view when the block runs, and the name is
     * trimmed.
     */
    fun createFolder(name: String) = operate("已新建文件夹") { api.createFolder(path.last().first, name.trim(), it) }

    fun rename(file: ShareFile, name: String) = operate("已重命名") { api.rename(file.fid, name.trim(), it) }

    fun delete(files: Collection<ShareFile>) = operate("已删除") { api.delete(files.map { f -> f.fid }, it) }

    fun deleteSelected() = delete(selected)

    /** 把 [files] 移到移动浏览当前所在的目录。 */
    fun moveHere(files: Collection<ShareFile>) = operate("已移动") { api.move(files.map { f -> f.fid }, movePath.last().first, it) }

    /**
     * moveHere reads its target from movePath when the operation's block runs, not when it is
     * called.
     */
    fun moveSelectedHere() = moveHere(selected)

    fun openMoveRoot() = loadMove(listOf(ROOT))

    fun openMoveFolder(dir: ShareFile) = loadMove(movePath + (dir.fid to dir.fname))

    /** 移动浏览返回上级。 */
    fun moveBack() {
        // The move sheet's root pair is never removed.
        if (movePath.size > 1) loadMove(movePath.dropLast(1))
    }

    /** 移动浏览当前目录名（根目录为空串）。 */
    val moveDirName: String get() = movePath.last().second

    /** 移动浏览当前目录的子文件夹；加载中或失败时为 null。 */
    var moveFolders: List<ShareFile>? by mutableStateOf(null)
        private set

    private fun loadMove(to: List<Pair<String, String>>) {
        movePath = to
        moveUiState = state(null, null)
        // Reset before the job starts, so the sheet never shows the previous folder's folders.
        moveFolders = null
        moveJob?.cancel()
        moveJob = viewModelScope.launch {
            moveUiState = try {
                val dirs = api.listAll(to.last().first, credential()).filter { it.isdir }
                // Set only on success. After a failure it stays null while moveUiState holds the
                // error.
                moveFolders = dirs
                state(Triple(dirs, to.drop(1).map { it.second }, to.last().first), null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                state(null, e.message ?: "加载失败")
            }
        }
    }

    /** 分享 [files]（随机 4 位提取码），返回「链接 提取码：xxxx」；失败时提示并返回 null。 */
    suspend fun share(files: Collection<ShareFile>): String? = try {
        // Draws four characters from the 32 in PASSCODE_CHARS, which gives 32^4 = 1,048,576
        // possible codes. Kotlin's default Random supplies them.
        val passcode = (1..4).map { PASSCODE_CHARS.random() }.joinToString("")
        // The first file's name labels the share. An empty collection makes first() throw, which
        // is reported as a share failure.
        api.createShare(files.map { it.fid }, files.first().fname, passcode, credential())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SnackbarController.show("分享失败：${e.message}")
        null
    }

    suspend fun shareSelected(): String? = share(selected)

    /** 下载 [files]：文件夹逐级展开，保存到 [dir]（null 为设置里的下载目录）下同样的目录结构。 */
    fun download(files: Collection<ShareFile>, dir: String? = null) {
        // The selection is copied into a list before it is cleared.
        val chosen = files.toList()
        exitMultiSelect()
        operate(null) { cookie ->
            val base = dir ?: manager.downloadDirProvider()
            // Every folder is expanded before any link is requested, so plan holds each file with
            // its relative folder, for example (a.txt, "Work/Docs/").
            val plan = ArrayList<Pair<ShareFile, String>>()
            suspend fun expand(f: ShareFile, folder: String) {
                if (!f.isdir) plan += f to folder
                else api.listAll(f.fid, cookie).forEach { expand(it, "$folder${f.fname}/") }
            }
            chosen.forEach { expand(it, "") }
            // Maps each fid back to its folder prefix. If a fid appears twice the later prefix
            // wins, and a returned link whose fid is not found gets no prefix.
            val folderOf = plan.associate { it.first.fid to it.second }
            // Links are requested 50 fids at a time, so 120 files take three calls of 50, 50 and
            // 20.
            for (batch in plan.map { it.first.fid }.chunked(LINK_BATCH)) {
                for (link in api.getDownloadLinks(batch, cookie)) {
                    manager.enqueue(link.downloadUrl, folderOf[link.fid].orEmpty() + link.fileName, api.downloadHeaders(cookie), link.size, platform, saveDir = base)
                }
            }
            // The count is the number of planned files, not the number of links returned.
            SnackbarController.show("已添加 ${plan.size} 个下载任务")
        }
    }

    fun downloadSelected(dir: String? = null) = download(selected, dir)

    /**
     * A blank cookie counts as logged out. The IllegalStateException is reported by load,
     * loadMove, share or operate.
     */
    private suspend fun credential(): String = cookie()?.takeIf { it.isNotBlank() } ?: throw IllegalStateException("未登录")

    /** 执行一项操作：期间 [isOperating]；成功后提示 [done]（有时）并刷新，失败时提示原因。 */
    private fun operate(done: String?, block: suspend (String) -> Unit) {
        // There is no early return when already busy. Each call launches its own job, and
        // whichever job ends first clears the flag.
        isOperating = true
        viewModelScope.launch {
            try {
                // The credential is read once per operation and handed to the block as its cookie.
                block(credential())
                // When done is null, as in download, the selection is not cleared here and nothing
                // is reloaded; download cleared the selection before starting.
                if (done != null) {
                    SnackbarController.show(done)
                    exitMultiSelect()
                    refresh()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SnackbarController.show("操作失败：${e.message}")
            } finally {
                isOperating = false
            }
        }
    }

    private companion object {
        /**
         * The root folder id is "0" with an empty name, so moveDirName returns "" at the top.
         */
        val ROOT = "0" to ""
        const val LINK_BATCH = 50
        const val PASSCODE_CHARS = "abcdefghijkmnpqrstuvwxyz23456789"
    }
}

/** 夸克网盘文件页。 */
class QuarkCloudViewModel(
    api: QuarkApi,
    cookie: suspend () -> String?,
    manager: DownloadManager,
) : QuarkFamilyCloudViewModel<QuarkCloudUiState>(api, cookie, manager, "quark") {
    /**
     * Maps the (files, names, fid) triple onto Loaded. loaded takes precedence over error, and
     * when both are null the state is Loading.
     */
    override fun state(loaded: Triple<List<ShareFile>, List<String>, String>?, error: String?): QuarkCloudUiState = when {
        loaded != null -> QuarkCloudUiState.Loaded(loaded.first, loaded.second, loaded.third)
        error != null -> QuarkCloudUiState.Error(error)
        else -> QuarkCloudUiState.Loading
    }

    class Factory(
        private val api: QuarkApi,
        private val cookie: suspend () -> String?,
        private val manager: DownloadManager,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            require(modelClass == QuarkCloudViewModel::class)
            return QuarkCloudViewModel(api, cookie, manager) as T
        }
    }
}

/** UC 网盘文件页（与夸克同一后端）。 */
class UCCoudViewModel(
    api: com.eldeza.app.data.network.UCApi,
    cookie: suspend () -> String?,
    manager: DownloadManager,
) : QuarkFamilyCloudViewModel<UCCloudUiState>(api, cookie, manager, "uc") {
    /**
     * Works the same way as the Quark mapping, for UC states. UCApi is passed where the base
     * expects a QuarkApi, and the platform string is "uc".
     */
    override fun state(loaded: Triple<List<ShareFile>, List<String>, String>?, error: String?): UCCloudUiState = when {
        loaded != null -> UCCloudUiState.Loaded(loaded.first, loaded.second, loaded.third)
        error != null -> UCCloudUiState.Error(error)
        else -> UCCloudUiState.Loading
    }

    class Factory(
        private val api: com.eldeza.app.data.network.UCApi,
        private val cookie: suspend () -> String?,
        private val manager: DownloadManager,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Asking for any other ViewModel class fails require with IllegalArgumentException.
            require(modelClass == UCCoudViewModel::class)
            return UCCoudViewModel(api, cookie, manager) as T
        }
    }
}
