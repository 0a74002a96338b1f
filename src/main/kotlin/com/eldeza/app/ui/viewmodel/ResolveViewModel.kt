/*
 * Backs the share-link resolve screen: it turns pasted text into a browsable session for one of
 * several cloud-share platforms or for GitHub, lists it level by level, and queues downloads or
 * saves files to the user's own drive. Each share platform is one Source entry in sources, and
 * listLevel, enqueueFile and save all look up the entry for currentPlatform, using the credential
 * read when the share opened. Every navigation step goes through launchResolve or showLevel, which
 * cancel the previous job, show Loading, then publish Detail or Error. trail holds the opened
 * folders below the root and currentSession the open share. GitHub reuses the same flow, with the
 * fid prefixes in the companion telling repositories, paths, releases and assets apart.
 */
package com.eldeza.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.db.BookmarkDao
import com.eldeza.app.data.db.LinkHistoryDao
import com.eldeza.app.data.db.LinkHistoryEntity
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.network.BaiduApi
import com.eldeza.app.data.network.GitHubApi
import com.eldeza.app.data.network.GitHubCommitDateCache
import com.eldeza.app.data.network.GitHubDownloadUrl
import com.eldeza.app.data.network.GitHubLinkParser
import com.eldeza.app.data.network.GitHubLinkType
import com.eldeza.app.data.network.GitHubMirror
import com.eldeza.app.data.network.GitHubRepo
import com.eldeza.app.data.network.GitHubTreeEntry
import com.eldeza.app.data.network.Pan115Api
import com.eldeza.app.data.network.ParsedShare
import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.network.SharePlatform
import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.network.model.ShareSession
import com.eldeza.app.data.repository.BaiduAccountRepository
import com.eldeza.app.data.repository.BaiduResolveRepository
import com.eldeza.app.data.repository.C139AccountRepository
import com.eldeza.app.data.repository.C139ResolveRepository
import com.eldeza.app.data.repository.GuangYaAccountRepository
import com.eldeza.app.data.repository.GuangYaResolveRepository
import com.eldeza.app.data.repository.ILanzouAccountRepository
import com.eldeza.app.data.repository.ILanzouResolveRepository
import com.eldeza.app.data.repository.LanzouAccountRepository
import com.eldeza.app.data.repository.LanzouResolveRepository
import com.eldeza.app.data.repository.Pan115AccountRepository
import com.eldeza.app.data.repository.Pan115ResolveRepository
import com.eldeza.app.data.repository.Pan123AccountRepository
import com.eldeza.app.data.repository.Pan123ResolveRepository
import com.eldeza.app.data.repository.QuarkAccountRepository
import com.eldeza.app.data.repository.QuarkResolveRepository
import com.eldeza.app.data.repository.ShareResolveRepository
import com.eldeza.app.data.repository.UCAccountRepository
import com.eldeza.app.data.repository.UCResolveRepository
import com.eldeza.app.data.repository.XunleiAccountRepository
import com.eldeza.app.data.repository.XunleiResolveRepository
import com.eldeza.app.ui.SnackbarController
import kotlin.reflect.KClass
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

/** 解析页状态：空闲、解析中、某一层的文件列表、出错。 */
sealed interface ResolveUiState {
    data object Idle : ResolveUiState
    data object Loading : ResolveUiState
    /**
     * files is the level currently shown; listGitHub compares it by identity to decide whether a
     * late commit-time update still applies.
     */
    data class Detail(val session: ShareSession, val files: List<ShareFile>) : ResolveUiState
    data class Error(val message: String) : ResolveUiState
}

/**
 * 分享链接解析：识别各网盘的分享链接（及提取码）和 GitHub 链接，逐层浏览，下载（交给
 * [DownloadManager]）或转存到自己的网盘。每次成功解析都记入链接历史。
 */
class ResolveViewModel(
    private val quarkAccounts: QuarkAccountRepository,
    private val quarkResolve: QuarkResolveRepository,
    private val ucAccounts: UCAccountRepository,
    private val ucResolve: UCResolveRepository,
    private val xunleiAccounts: XunleiAccountRepository,
    private val xunleiResolve: XunleiResolveRepository,
    private val baiduAccounts: BaiduAccountRepository,
    private val baiduResolve: BaiduResolveRepository,
    private val c139Accounts: C139AccountRepository,
    private val c139Resolve: C139ResolveRepository,
    private val pan123Accounts: Pan123AccountRepository,
    private val pan123Resolve: Pan123ResolveRepository,
    private val pan115Accounts: Pan115AccountRepository,
    private val pan115Resolve: Pan115ResolveRepository,
    private val guangyaAccounts: GuangYaAccountRepository,
    private val guangyaResolve: GuangYaResolveRepository,
    private val ilanzouAccounts: ILanzouAccountRepository,
    private val ilanzouResolve: ILanzouResolveRepository,
    private val lanzouAccounts: LanzouAccountRepository,
    private val lanzouResolve: LanzouResolveRepository,
    private val manager: DownloadManager,
    internal val bookmarkDao: BookmarkDao,
    private val linkHistoryDao: LinkHistoryDao,
    val githubApi: GitHubApi?,
    private val deviceName: () -> String,
    private val quarkNoSaveDownload: () -> Boolean = { false },
) : ViewModel() {

    /** 一个网盘的解析仓库、当前账号凭证、取直链、下载请求头与转存（没有则不能转存）。 */
    private class Source(
        val repo: ShareResolveRepository,
        val credential: suspend () -> String?,
        val link: suspend (ShareSession, ShareFile, String) -> Result<DownloadLink>,
        val headers: (DownloadLink, String) -> Map<String, String> = { _, _ -> emptyMap() },
        val save: (suspend (ShareSession, List<ShareFile>, String) -> Result<*>)? = null,
        val root: String = "0",
        /** 列出一个子目录时交给仓库的目录标识（百度为路径）。 */
        val parentOf: (ShareFile) -> String = { it.fid },
    )

    // One entry per share platform and none for GITHUB, which is why listLevel and enqueueFile
    // check for GITHUB before calling getValue, which would otherwise throw. The two entries
    // without save make canSave false. root is the folder id sent for the top level: "0" by
    // default, empty for some platforms. The first entry's link lambda reads quarkNoSaveDownload()
    // on each call, so a changed setting applies to the next download.
    private val sources: Map<SharePlatform, Source> = mapOf(
        SharePlatform.QUARK to Source(quarkResolve, { quarkAccounts.getActiveCookie() },
            { s, f, c -> quarkResolve.getDownloadLink(s, f, c, quarkNoSaveDownload()) }, quarkResolve::downloadHeaders,
            { s, fs, c -> quarkResolve.saveToDrive(s, fs, c) }),
        SharePlatform.UC to Source(ucResolve, { ucAccounts.getActiveCookie() },
            { s, f, c -> ucResolve.getDownloadLink(s, f, c) }, ucResolve::downloadHeaders,
            { s, fs, c -> ucResolve.saveToDrive(s, fs, c) }),
        SharePlatform.XUNLEI to Source(xunleiResolve, { xunleiAccounts.getAccessToken() }, xunleiResolve::getDownloadLink,
            save = { s, fs, c -> xunleiResolve.saveToDrive(s, fs, "", c) }, root = ""),
        SharePlatform.BAIDU to Source(baiduResolve, { baiduAccounts.getActiveCookie() }, baiduResolve::getDownloadLink,
            { _, c -> BaiduApi.downloadHeaders(c) }, { s, fs, c -> baiduResolve.saveToDrive(s, fs, c) }, root = "", parentOf = { it.fidToken }),
        SharePlatform.C139 to Source(c139Resolve, { c139Accounts.getAuthorization() }, c139Resolve::getDownloadLink,
            save = { s, fs, c -> c139Resolve.saveToDrive(s, fs, c) }, root = ""),
        SharePlatform.PAN123 to Source(pan123Resolve, { pan123Accounts.getAccessToken() }, pan123Resolve::getDownloadLink,
            save = { s, fs, c -> pan123Resolve.saveToDrive(s, fs, c) }),
        SharePlatform.PAN115 to Source(pan115Resolve, { pan115Accounts.getActiveCookie() }, pan115Resolve::getDownloadLink,
            { _, c -> Pan115Api.downloadHeaders(c) }, { s, fs, c -> pan115Resolve.saveToDrive(s, fs, c) }),
        SharePlatform.GUANGYA to Source(guangyaResolve, { guangyaAccounts.getAccessToken() }, guangyaResolve::getDownloadLink,
            save = { s, fs, c -> guangyaResolve.saveToDrive(s, fs, "", c) }, root = ""),
        SharePlatform.ILANZOU to Source(ilanzouResolve, { ilanzouAccounts.getActiveCookie() }, { s, f, _ -> ilanzouResolve.getDownloadLink(s, f) }),
        SharePlatform.LANZOU to Source(lanzouResolve, { lanzouAccounts.getActiveCookie() }, { s, f, _ -> lanzouResolve.getDownloadLink(s, f) }),
    )

    // Compose state: each assignment redraws the screen; only this class and setUiState change it.
    var uiState by mutableStateOf<ResolveUiState>(ResolveUiState.Idle)
        private set

    // Replaces the screen state from inside the module without cancelling the running job.
    internal fun setUiState(state: ResolveUiState) {
        uiState = state
    }

    /** 当前分享会话（GitHub 时为仓库）。 */
    val session: ShareSession? get() = (uiState as? ResolveUiState.Detail)?.session ?: currentSession

    // Kept apart from uiState so navigation, downloads and saves still work while the state is
    // Loading or Error; it is set to null only by goBack at the root.
    private var currentSession: ShareSession? = null
    // Credential from the platform's Source, empty when not logged in or on GitHub; it is passed
    // to every list, link, header and save call.
    private var credential = ""
    // The resolve or listing coroutine; each new one cancels it first, so a slow earlier listing
    // cannot overwrite a later one. Downloads and saves run in their own coroutines.
    private var job: Job? = null

    // Picks the Source used for listing, links and saving; set by resetShare, and by a direct
    // GitHub file only when no share is open.
    var currentPlatform by mutableStateOf(SharePlatform.QUARK)
        private set
    val sharePlatform: SharePlatform get() = currentPlatform
    // The code actually used: a typed non-blank code, else the one parsed from the link, and null
    // for GitHub.
    var currentPwd: String? = null
        private set
    // The resolved text, or the github.com address built for a GitHub link; it is also the url
    // written to history.
    var currentLink by mutableStateOf("")
        private set

    /** 进入的每一层目录（根目录不在内）。 */
    private var trail by mutableStateOf<List<ShareFile>>(emptyList())
    // Labels exclude the root, so pathNames[i] is level i + 1 in navigateToLevel.
    val pathNames: List<String> get() = trail.map { it.fname }

    /** 未登录该网盘，以游客身份浏览。 */
    var isGuest by mutableStateOf(false)
        private set
    // GitHub has no Source, so saving is never offered there.
    val canSave: Boolean get() = !isGuest && sources[currentPlatform]?.save != null

    var multiSelectMode by mutableStateOf(false)
        private set
    var selected by mutableStateOf<Set<ShareFile>>(emptySet())
        private set

    /** 有下载开始时为 true，界面据此切到下载页后调用 [consumeDownloadStarted]。 */
    var downloadStarted by mutableStateOf(false)
        private set

    fun consumeDownloadStarted() {
        downloadStarted = false
    }

    // ── GitHub ──
    var githubReadme by mutableStateOf<String?>(null)
        private set
    var githubRepoOwner by mutableStateOf<String?>(null)
        private set
    var githubRepoName by mutableStateOf<String?>(null)
        private set
    var githubDefaultBranch by mutableStateOf<String?>(null)
        private set
    var githubParentFullName by mutableStateOf<String?>(null)
        private set
    // Maps a release fid to its label; filled by each release listing and cleared by resetShare.
    var githubBadges by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    /** 每进入一层 GitHub 目录加一；晚到的提交时间只写回仍在显示的那一层。 */
    var githubDirToken = 0
        private set
    // A null value means the GitHub session is a user's repository list, which is how listGitHub
    // tells the two cases apart.
    private var githubRepo: GitHubRepo? = null

    /** 链接历史，新的在前。 */
    val history = linkHistoryDao.observeAll()

    /** 解析一段文本：先认网盘分享链接，再认 GitHub 链接。 */
    fun startResolve(text: String, pwd: String?) {
        // Share links win: text matching both parsers is treated as a share.
        val share = ShareLinkParser.parse(text)
        if (share == null) {
            // Tried only when the share parser finds nothing; if githubApi is null,
            // startGitHubResolve returns at once and uiState stays as it was.
            val github = GitHubLinkParser.parse(text)
            if (github != null) return startGitHubResolve(github)
            uiState = ResolveUiState.Error("无法识别的链接，请粘贴网盘分享链接或 GitHub 链接")
            return
        }
        // A blank typed code falls back to the link's code; e.g. pwd "  " with a link code abcd
        // gives abcd.
        val password = pwd?.takeIf { it.isNotBlank() } ?: share.pwd
        launchResolve(text, share.platform, password) {
            // Runs inside the job. The credential is read first because createSession and every
            // later listing use it; a failure thrown by getOrThrow becomes an Error state in
            // launchResolve.
            val source = sources.getValue(share.platform)
            // A missing credential becomes empty, which launchResolve turns into guest mode.
            credential = source.credential().orEmpty()
            source.repo.createSession(text, password, credential).getOrThrow()
        }
    }

    /** 用已经建立好的会话与根目录文件打开一个分享（Orb 先解析过时）。 */
    fun startPreparedShare(input: String, share: ParsedShare, session: ShareSession, files: List<ShareFile>) {
        // Like launchResolve but with no network listing: the caller supplies the root files, so
        // no Loading state is shown.
        job?.cancel()
        resetShare(input, share.platform, share.pwd)
        job = viewModelScope.launch {
            // Uses sources[] rather than getValue, so a platform without an entry gives an empty
            // credential and a guest session instead of throwing.
            credential = sources[share.platform]?.credential?.invoke().orEmpty()
            isGuest = credential.isBlank()
            currentSession = session
            recordHistory(input, session.title, share.platform, share.pwd)
            uiState = ResolveUiState.Detail(session, files)
        }
    }

    // Shared by share links and GitHub. open runs inside the new job and may fill trail (GitHub
    // tree and blob links) before the first level is listed from trail's last folder.
    private fun launchResolve(input: String, platform: SharePlatform, pwd: String?, open: suspend () -> ShareSession) {
        job?.cancel()
        resetShare(input, platform, pwd)
        uiState = ResolveUiState.Loading
        job = viewModelScope.launch {
            try {
                val session = open()
                // GitHub sessions are never guest sessions, even though their credential is blank.
                isGuest = credential.isBlank() && platform != SharePlatform.GITHUB
                currentSession = session
                // Normally the root; for a GitHub tree or blob link it is the deepest entry open()
                // put on trail.
                val files = listLevel(session, trail.lastOrNull())
                // History is written only after the first listing succeeds, so links that fail are
                // not recorded.
                recordHistory(input, session.title, platform, pwd)
                uiState = ResolveUiState.Detail(session, files)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                uiState = ResolveUiState.Error(e.message ?: "解析失败")
            }
        }
    }

    // Runs synchronously before the new job, so the old breadcrumb, selection and GitHub header
    // vanish at once; currentSession is left alone until a new session opens.
    private fun resetShare(input: String, platform: SharePlatform, pwd: String?) {
        currentLink = input
        currentPlatform = platform
        currentPwd = pwd
        trail = emptyList()
        multiSelectMode = false
        selected = emptySet()
        githubReadme = null; githubRepoOwner = null; githubRepoName = null
        githubDefaultBranch = null; githubParentFullName = null; githubBadges = emptyMap(); githubRepo = null
    }

    private suspend fun recordHistory(input: String, title: String, platform: SharePlatform, pwd: String?) {
        // Insert errors are swallowed, so a history failure never blocks opening a share.
        runCatching { linkHistoryDao.insert(LinkHistoryEntity(url = input, title = title, platform = platform.name, pwd = pwd.orEmpty())) }
    }

    // Lists folder's contents, or the top level when folder is null; currentPlatform and
    // credential are read at call time.
    private suspend fun listLevel(session: ShareSession, folder: ShareFile?): List<ShareFile> {
        if (currentPlatform == SharePlatform.GITHUB) return listGitHub(folder)
        val source = sources.getValue(currentPlatform)
        // The folder becomes the repository's parent id through parentOf; a null folder on a
        // platform with root "0" lists parent "0".
        return source.repo.listFiles(session, folder?.let(source.parentOf) ?: source.root, credential).getOrThrow()
    }

    /** 打开一层目录（在 GitHub 的用户页里是打开一个仓库）。 */
    fun openFolder(folder: ShareFile) {
        // Entries in a GitHub user list have fid GH_REPO + owner/name, and opening one starts a
        // new repository resolve; e.g. github:repo:a/b gives owner a and repo b.
        if (folder.fid.startsWith(GH_REPO)) {
            val (owner, repo) = folder.fid.removePrefix(GH_REPO).split('/', limit = 2)
            return startGitHubResolve(GitHubLinkType.Repository(owner, repo, null))
        }
        // showLevel keeps the new trail only if its listing succeeds.
        showLevel(trail + folder)
    }

    /** 回到上一层；已在根目录时回到空白页。 */
    fun goBack() {
        // At the root, back leaves the share: the job is cancelled and the session cleared, while
        // the other share fields stay until the next resetShare.
        if (trail.isEmpty()) {
            job?.cancel()
            uiState = ResolveUiState.Idle
            currentSession = null
        } else {
            showLevel(trail.dropLast(1))
        }
    }

    /** 跳到面包屑的第 [level] 层（0 为根目录）。 */
    fun navigateToLevel(level: Int) {
        // Only shallower levels do anything; e.g. with trail [a, b], level 1 shows a's contents
        // and level 2, the current one, is ignored.
        if (level < trail.size) showLevel(trail.take(level))
    }

    // Does nothing without an open session; the selection is cleared because the shown files
    // change.
    private fun showLevel(newTrail: List<ShareFile>) {
        val session = currentSession ?: return
        job?.cancel()
        multiSelectMode = false
        selected = emptySet()
        uiState = ResolveUiState.Loading
        job = viewModelScope.launch {
            try {
                val files = listLevel(session, newTrail.lastOrNull())
                // Assigned only after success, so a failed or cancelled listing leaves the
                // breadcrumb at the last good level.
                trail = newTrail
                uiState = ResolveUiState.Detail(session, files)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                uiState = ResolveUiState.Error(e.message ?: "读取目录失败")
            }
        }
    }

    // Multi-select starts with just this file selected.
    fun enterMultiSelect(file: ShareFile) {
        multiSelectMode = true
        selected = setOf(file)
    }

    fun exitMultiSelect() {
        multiSelectMode = false
        selected = emptySet()
    }

    fun toggleSelect(file: ShareFile) {
        selected = if (file in selected) selected - file else selected + file
        // Deselecting the last file leaves multi-select mode.
        if (selected.isEmpty()) multiSelectMode = false
    }

    fun toggleSelectAll(files: List<ShareFile>) {
        // Compares counts only: when as many files are selected as are listed, all are cleared;
        // otherwise every listed file is selected.
        selected = if (selected.size == files.size) emptySet() else files.toSet()
    }

    /** 下载一个文件（目录则连同子目录），完成入队后 [downloadStarted] 变为 true。 */
    fun fetchDownloadLink(file: ShareFile) = download(listOf(file))

    /** 下载多选的内容。 */
    fun downloadSelected() {
        // The selection is copied before exitMultiSelect clears it.
        val files = selected.toList()
        exitMultiSelect()
        download(files)
    }

    // Runs outside job, so navigating away does not cancel queuing; the session is captured here,
    // but currentPlatform and credential are read as each file is queued.
    private fun download(files: List<ShareFile>) {
        val session = currentSession ?: return
        viewModelScope.launch {
            try {
                var count = 0
                // Recursive: a folder is listed with listLevel and each child is queued under a
                // path made of folder names. E.g. folder A holding B/x.bin gives x.bin the saveDir
                // <downloadDir>/A/B.
                suspend fun enqueue(file: ShareFile, dir: String?) {
                    if (file.isdir) {
                        val sub = listOfNotNull(dir, file.fname).joinToString(java.io.File.separator)
                        listLevel(session, file).forEach { enqueue(it, sub) }
                        return
                    }
                    // Top-level files get a null saveDir, so the download manager picks their
                    // folder.
                    enqueueFile(session, file, dir?.let { java.io.File(manager.downloadDirProvider(), it).path })
                    // Only files are counted, so the snackbar number is the number of files
                    // queued.
                    count++
                }
                files.forEach { enqueue(it, null) }
                SnackbarController.show("已加入下载队列（$count 项）")
                downloadStarted = true
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any failure stops the rest; files queued before it stay queued and no count is
                // shown.
                SnackbarController.show("下载失败：${e.message ?: "未知错误"}")
            }
        }
    }

    // Returns the task id. GitHub files need no link call: the raw or asset URL goes through the
    // active mirror prefix, and the unmirrored URL is kept as originalUrl.
    private suspend fun enqueueFile(session: ShareSession, file: ShareFile, saveDir: String?): Long =
        if (currentPlatform == SharePlatform.GITHUB) {
            val url = GitHubDownloadUrl.mirrorUrl(githubFileUrl(file), GitHubMirror.activePrefix())
            manager.enqueue(url, file.fname, size = file.fsize, platform = "github", saveDir = saveDir, originalUrl = githubFileUrl(file))
        } else {
            val source = sources.getValue(currentPlatform)
            // A link failure throws here, which ends download's loop or counts as one failed file
            // in batchDownload.
            val link = source.link(session, file, credential).getOrThrow()
            manager.enqueue(link.downloadUrl, link.fileName, source.headers(link, credential), link.size,
                currentPlatform.name.lowercase(), saveDir = saveDir).also { cleanupDownloadTemp(link, credential, source.repo) }
        }

    /** Outcome of [batchDownload]: the tasks queued, how many files failed and the last error. */
    data class BatchResult(val taskIds: List<Long>, val failedCount: Int, val error: String?, val cancelled: Boolean)

    // Folder used by batchDownload when its dir argument is blank; set by chooseDownloadDir and
    // kept across shares.
    private var batchFolder: String? = null
    // Only the latest batch is tracked, so cancelBatch cancels that one.
    private var batchJob: Job? = null

    fun chooseDownloadDir(path: String) {
        batchFolder = path
    }

    fun cancelBatch() {
        batchJob?.cancel()
    }

    /** Queues the selected files into [dir] ([route] picks each file's folder) and reports the tasks. */
    fun batchDownload(dir: String, route: (String, String) -> String = { folder, _ -> folder }): Deferred<BatchResult> {
        // Session and selection are read before the async starts, so later navigation does not
        // change what the batch queues.
        val session = currentSession
        val files = selected.toList()
        exitMultiSelect()
        return viewModelScope.async {
            val ids = mutableListOf<Long>()
            var failed = 0
            // With no session nothing is queued, and the final result counts every selected file
            // as failed.
            var error: String? = if (session == null) "没有读取到分享内容" else null
            if (session != null) for (file in files) {
                try {
                    // route gets the folder (dir, or batchFolder when dir is blank) and the file
                    // name; the default ignores the name. E.g. dir "" and batchFolder /x give each
                    // file the saveDir /x.
                    ids += enqueueFile(session, file, route(dir.ifBlank { batchFolder.orEmpty() }, file.fname))
                } catch (e: CancellationException) {
                    // Cancellation ends the batch early with the ids queued so far and cancelled
                    // set to true.
                    return@async BatchResult(ids, failed, error, true)
                } catch (e: Exception) {
                    // Other errors skip only that file; error keeps the message of the last
                    // failure.
                    failed++
                    error = e.message
                }
            }
            BatchResult(ids, if (session == null) files.size else failed, error, false)
        }.also { batchJob = it }
    }

    /** 把文件转存到自己的网盘根目录。 */
    fun requestSave(file: ShareFile) = save(listOf(file))

    fun saveSelected() {
        val files = selected.toList()
        exitMultiSelect()
        save(files)
    }

    // Does nothing without a session or a save function for the platform; all files go in one
    // call, and the success message counts the list size.
    private fun save(files: List<ShareFile>) {
        val session = currentSession ?: return
        val save = sources[currentPlatform]?.save ?: return
        viewModelScope.launch {
            save(session, files, credential)
                .onSuccess { SnackbarController.show("已转存 ${files.size} 项到我的网盘") }
                .onFailure { SnackbarController.show("转存失败：${it.message ?: "未知错误"}") }
        }
    }

    // ── GitHub ──

    /** 打开一个 GitHub 链接：用户页列出仓库，仓库列出目录与 README，文件地址直接下载。 */
    fun startGitHubResolve(link: GitHubLinkType) {
        // Nothing happens when no GitHub API is given.
        val api = githubApi ?: return
        when (link) {
            is GitHubLinkType.DirectFile -> {
                // A direct file keeps an open share's platform and is queued without going through
                // job, so navigation does not cancel it.
                if (currentSession == null) currentPlatform = SharePlatform.GITHUB
                viewModelScope.launch {
                    manager.enqueue(GitHubDownloadUrl.mirrorUrl(link.url, GitHubMirror.activePrefix()), link.fileName,
                        platform = "github", originalUrl = link.url)
                    SnackbarController.show("已加入下载队列：${link.fileName}")
                    downloadStarted = true
                }
            }
            is GitHubLinkType.Account -> launchResolve("https://github.com/${link.owner}", SharePlatform.GITHUB, null) {
                // The user-list session has no credential and, because resetShare cleared
                // githubRepo, listGitHub lists accountRepos.
                credential = ""
                val repos = api.listUserRepos(link.owner)
                accountRepos = repos
                ShareSession(link.owner, "", link.owner)
            }
            is GitHubLinkType.Repository -> launchResolve("https://github.com/${link.owner}/${link.repo}", SharePlatform.GITHUB, null) {
                credential = ""
                val repo = api.getRepo(link.owner, link.repo)
                // Set before open returns, so the listing that launchResolve runs next uses this
                // repository.
                githubRepo = repo
                githubRepoOwner = repo.owner
                githubRepoName = repo.name
                githubDefaultBranch = repo.defaultBranch
                githubParentFullName = repo.parentFullName
                githubReadme = api.getReadme(repo.owner, repo.name)
                // tree/<分支>/<目录> 打开那个目录，blob/<分支>/<文件> 只列出那个文件。
                val names = link.subPath.orEmpty().split('/').takeIf { it.size > 2 && it[0] in setOf("tree", "blob") }.orEmpty()
                // One entry per remaining segment with cumulative paths, e.g. src/ui gives
                // github:file:src and github:file:src/ui. All are folders for tree; for blob the
                // last entry is a file, which listGitHub lists as that single file.
                trail = names.drop(2).let { path -> path.indices.map { i ->
                    ShareFile(GH_FILE + path.take(i + 1).joinToString("/"), path[i], 0, names[0] == "tree" || i < path.lastIndex)
                } }
                ShareSession(repo.fullName, repo.defaultBranch, repo.fullName)
            }
        }
    }

    // Repositories from the last user lookup; listed whenever githubRepo is null.
    private var accountRepos: List<GitHubRepo> = emptyList()

    // Opens the parent repository as a new resolve; the value is split at its first slash into
    // owner and name.
    fun openGitHubParentRepo() {
        val parent = githubParentFullName ?: return
        val (owner, repo) = parent.split('/', limit = 2)
        startGitHubResolve(GitHubLinkType.Repository(owner, repo, null))
    }

    // Empty without a GitHub API. The folder's fid picks the listing: with no repository, the
    // user's repositories; GH_RELEASES, the releases; GH_RELEASE, one release's assets; otherwise
    // a path in the repository.
    private suspend fun listGitHub(folder: ShareFile?): List<ShareFile> {
        val api = githubApi ?: return emptyList()
        val repo = githubRepo ?: return accountRepos.map {
            ShareFile("$GH_REPO${it.fullName}", it.name, 0, true, createTime = BaiduApi.isoTime(it.pushedAt ?: it.updatedAt.orEmpty()))
        }
        val fid = folder?.fid.orEmpty()
        // Taken before the branches, so release listings advance the token as well.
        val token = ++githubDirToken
        if (fid == GH_RELEASES) {
            // Drafts are dropped, and the API's order is kept.
            val releases = api.listReleases(repo.owner, repo.name).filterNot { it.draft }
            // Prereleases get the prerelease label and the first entry gets the latest label only
            // if it is not a prerelease; all others get none. E.g. [v2 pre, v1, v0] labels only
            // v2, as prerelease.
            githubBadges = releases.mapIndexedNotNull { i, r ->
                "$GH_RELEASE${r.tagName}" to (if (r.prerelease) "预发布" else if (i == 0) "最新" else return@mapIndexedNotNull null)
            }.toMap()
            // Assets are cached by tag so opening a release needs no request; the next release
            // listing replaces the cache.
            releaseAssets = releases.associate { r -> r.tagName to r.assets }
            return releases.map { ShareFile("$GH_RELEASE${it.tagName}", it.name ?: it.tagName, 0, true, createTime = BaiduApi.isoTime(it.publishedAt.orEmpty())) }
        }
        if (fid.startsWith(GH_RELEASE)) {
            // An unknown tag gives an empty list. An asset's fid carries its download URL, which
            // githubFileUrl returns unchanged.
            return releaseAssets[fid.removePrefix(GH_RELEASE)].orEmpty()
                .map { ShareFile("$GH_ASSET${it.downloadUrl}", it.name, it.size, false) }
        }
        val path = fid.removePrefix(GH_FILE)
        // For a file the parent directory is listed and filtered to that path; e.g. src/a.kt lists
        // src and keeps a.kt, and a top-level file lists the root.
        val entries = if (folder?.isdir == false) api.listContents(repo.owner, repo.name, path.substringBeforeLast('/', ""), repo.defaultBranch).filter { it.path == path }
            else api.listContents(repo.owner, repo.name, path, repo.defaultBranch)
        // Folders first, then paths in case-insensitive order.
        val tree = entries.sortedWith(compareBy({ it.type != "dir" }, { it.path.lowercase() })).map { it.toShareFile() }
        // Only the root level gets the Releases folder, ahead of the tree.
        val files = if (folder == null) listOf(ShareFile(GH_RELEASES, "Releases", 0, true)) + tree else tree
        // The dates go onto the listing once the caller has shown it (when all are cached they come at once).
        val caller = currentCoroutineContext()[Job]
        // The === check fills in commit times only if this exact list is still shown, so a newer
        // listing or leaving the share skips it.
        viewModelScope.launch { caller?.join(); if ((uiState as? ResolveUiState.Detail)?.files === files) applyGitHubCommitTimes(token, files, entries, repo) }
        return files
    }

    private var releaseAssets: Map<String, List<com.eldeza.app.data.network.GitHubAsset>> = emptyMap()

    // The fid keeps the full repository path while the name is its last segment; a missing size
    // becomes 0.
    private fun GitHubTreeEntry.toShareFile() =
        ShareFile("$GH_FILE$path", path.substringAfterLast('/'), size ?: 0, type == "dir", createTime = BaiduApi.isoTime(updatedAt.orEmpty()))

    // Assets return their stored URL, and other files a raw content URL on the default branch;
    // with no repository open the result is empty.
    private fun githubFileUrl(file: ShareFile): String {
        if (file.fid.startsWith(GH_ASSET)) return file.fid.removePrefix(GH_ASSET)
        val repo = githubRepo ?: return ""
        return "https://raw.githubusercontent.com/${repo.fullName}/${repo.defaultBranch}/${file.fid.removePrefix(GH_FILE)}"
    }

    /** 检查令牌：有效时返回 true，无效时 [GitHubApi.onUnauthorized] 已经清掉它。 */
    suspend fun checkGitHubTokenStatus(api: GitHubApi): Boolean = api.getUserLogin() != null

    // The cast to T is unchecked: create builds a ResolveViewModel whatever modelClass asks for.
    @Suppress("UNCHECKED_CAST")
    class Factory(
        private val quarkAccounts: QuarkAccountRepository, private val quarkResolve: QuarkResolveRepository,
        private val ucAccounts: UCAccountRepository, private val ucResolve: UCResolveRepository,
        private val xunleiAccounts: XunleiAccountRepository, private val xunleiResolve: XunleiResolveRepository,
        private val baiduAccounts: BaiduAccountRepository, private val baiduResolve: BaiduResolveRepository,
        private val c139Accounts: C139AccountRepository, private val c139Resolve: C139ResolveRepository,
        private val pan123Accounts: Pan123AccountRepository, private val pan123Resolve: Pan123ResolveRepository,
        private val pan115Accounts: Pan115AccountRepository, private val pan115Resolve: Pan115ResolveRepository,
        private val guangyaAccounts: GuangYaAccountRepository, private val guangyaResolve: GuangYaResolveRepository,
        private val ilanzouAccounts: ILanzouAccountRepository, private val ilanzouResolve: ILanzouResolveRepository,
        private val lanzouAccounts: LanzouAccountRepository, private val lanzouResolve: LanzouResolveRepository,
        private val manager: DownloadManager,
        private val bookmarkDao: BookmarkDao,
        private val linkHistoryDao: LinkHistoryDao,
        private val githubApi: GitHubApi,
        private val deviceName: () -> String,
        private val quarkNoSaveDownload: () -> Boolean,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T = ResolveViewModel(
            quarkAccounts, quarkResolve, ucAccounts, ucResolve, xunleiAccounts, xunleiResolve, baiduAccounts, baiduResolve,
            c139Accounts, c139Resolve, pan123Accounts, pan123Resolve, pan115Accounts, pan115Resolve,
            guangyaAccounts, guangyaResolve, ilanzouAccounts, ilanzouResolve, lanzouAccounts, lanzouResolve,
            manager, bookmarkDao, linkHistoryDao, githubApi, deviceName, quarkNoSaveDownload,
        ) as T
    }

    // Prefixes stored in ShareFile.fid so that the shared list and navigation code can carry
    // GitHub repositories, paths, the release list, releases and assets; listGitHub, openFolder
    // and githubFileUrl branch on them.
    private companion object {
        const val GH_FILE = "github:file:"
        const val GH_REPO = "github:repo:"
        const val GH_RELEASES = "github:releases"
        const val GH_RELEASE = "github:release:"
        const val GH_ASSET = "github:asset:"
    }
}
