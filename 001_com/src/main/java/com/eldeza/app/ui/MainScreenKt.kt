/*
 * Builds the app's main window content and wires it together. MainScreen creates the drive API
 * clients, the database, the account and resolve repositories, the download manager and the view
 * models once per composition. It hands them to MainScreenContent and then stacks the overlays
 * above it in a Box: about, support, announcements, onboarding, the update dialog, the
 * video-account sheet, the login pages and finally the snackbar host. Its effects install the
 * browser-bridge callbacks, react to the window's close request and run the startup checks in
 * order. The private helpers below wrap settings reads, tray minimising, add-account flags and
 * video-account actions as small single-purpose functions.
 */
package com.eldeza.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.material3.Surface
import androidx.compose.runtime.DisposableEffect
import com.eldeza.app.data.bridge.BrowserBridge
import com.eldeza.app.data.update.UpdateChecker
import com.eldeza.app.ui.components.BrowserHookController
import com.eldeza.app.ui.navigation.MainTab
import com.eldeza.app.ui.viewmodel.AnnouncementViewModel
import com.eldeza.app.util.Log
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import com.eldeza.app.AppContext
import com.eldeza.app.ui.components.FadeAlertDialog
import com.eldeza.app.util.DesktopActions
import androidx.compose.runtime.MutableState
import com.eldeza.app.data.network.GitHubMirror
import com.eldeza.app.util.CookieCleaner
import com.eldeza.app.util.TrayManager
import kotlinx.coroutines.CoroutineScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.eldeza.app.data.backup.AuthBackupManager
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.download.ChunkDownloader
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.network.BaiduApi
import com.eldeza.app.data.network.C139Api
import com.eldeza.app.data.network.GitHubApi
import com.eldeza.app.data.network.GitHubTokenStore
import com.eldeza.app.data.network.GuangYaApi
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.network.ILanzouApi
import com.eldeza.app.data.network.LanzouApi
import com.eldeza.app.data.network.Pan115Api
import com.eldeza.app.data.network.Pan123Api
import com.eldeza.app.data.network.QuarkApi
import com.eldeza.app.data.network.UCApi
import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.network.video.VideoPlatform
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.data.repository.AccountDirectory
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
import com.eldeza.app.data.repository.UCAccountRepository
import com.eldeza.app.data.repository.UCResolveRepository
import com.eldeza.app.data.repository.XunleiAccountRepository
import com.eldeza.app.data.repository.XunleiResolveRepository
import com.eldeza.app.ui.login.BaiduLoginScreen
import com.eldeza.app.ui.login.C139LoginScreen
import com.eldeza.app.ui.login.Pan115LoginScreen
import com.eldeza.app.ui.login.QuarkLoginScreen
import com.eldeza.app.ui.login.UCLoginScreen
import com.eldeza.app.ui.login.XunleiLoginScreen
import com.eldeza.app.ui.login.XunleiWebLoginScreen
import com.eldeza.app.ui.screens.VideoAccountSheet
import com.eldeza.app.ui.viewmodel.BaiduAccountViewModel
import com.eldeza.app.ui.viewmodel.BaiduCloudViewModel
import com.eldeza.app.ui.viewmodel.BookmarkViewModel
import com.eldeza.app.ui.viewmodel.C139AccountViewModel
import com.eldeza.app.ui.viewmodel.C139CloudViewModel
import com.eldeza.app.ui.viewmodel.DownloadViewModel
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel
import com.eldeza.app.ui.viewmodel.GuangYaAccountViewModel
import com.eldeza.app.ui.viewmodel.GuangYaCloudViewModel
import com.eldeza.app.ui.viewmodel.ILanzouAccountViewModel
import com.eldeza.app.ui.viewmodel.ILanzouCloudViewModel
import com.eldeza.app.ui.viewmodel.LanzouAccountViewModel
import com.eldeza.app.ui.viewmodel.LanzouCloudViewModel
import com.eldeza.app.ui.viewmodel.MultiAccountViewModel
import com.eldeza.app.ui.viewmodel.Pan115AccountViewModel
import com.eldeza.app.ui.viewmodel.Pan115CloudViewModel
import com.eldeza.app.ui.viewmodel.Pan123AccountViewModel
import com.eldeza.app.ui.viewmodel.Pan123CloudViewModel
import com.eldeza.app.ui.viewmodel.QuarkAccountViewModel
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel
import com.eldeza.app.ui.viewmodel.ResolveViewModel
import com.eldeza.app.ui.viewmodel.UCAccountViewModel
import com.eldeza.app.ui.viewmodel.UCCoudViewModel
import com.eldeza.app.ui.viewmodel.VideoAccountViewModel
import com.eldeza.app.ui.viewmodel.VideoResolveViewModel
import com.eldeza.app.ui.viewmodel.XunleiAccountViewModel
import com.eldeza.app.ui.viewmodel.XunleiCloudViewModel
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Log tag for this screen's messages, used by the startup effect.
 */
private const val TAG = "YunX-Main"

/**
 * The main screen: builds the API clients, database, repositories, download manager and view
 * models once, and lays out the sidebar, the tabs and every page and dialog over them.
 * [closeRequested] is the window's close button; [onForceQuit] exits, [onWindowClose] hides the
 * window to the tray.
 */
@Composable
fun MainScreen(
    closeRequested: Boolean,
    onCloseRequestedHandled: () -> Unit,
    onForceQuit: () -> Unit,
    onWindowClose: () -> Unit,
) {
    // The tab and the login-page flags use rememberSaveable, so they survive a saved-state
    // restore. The page flags below use plain remember and reset to closed when this composition
    // is rebuilt.
    val selectedTab = rememberSaveable { mutableStateOf(MainTab.Resolve) }
    val showQuarkAddAccount = rememberSaveable { mutableStateOf(false) }
    val showUcAddAccount = rememberSaveable { mutableStateOf(false) }
    val showXunleiAddAccount = rememberSaveable { mutableStateOf(false) }
    val showXunleiWebLogin = rememberSaveable { mutableStateOf(false) }
    val showXunleiCaptcha = rememberSaveable { mutableStateOf(false) }
    val xunleiCaptchaUrl = rememberSaveable { mutableStateOf("") }
    val xunleiCaptchaToken = rememberSaveable { mutableStateOf("") }
    val showBaiduAddAccount = rememberSaveable { mutableStateOf(false) }
    val showC139AddAccount = rememberSaveable { mutableStateOf(false) }
    val showPan123AddAccount = rememberSaveable { mutableStateOf(false) }
    val showPan115AddAccount = rememberSaveable { mutableStateOf(false) }
    val showGuangYaAddAccount = rememberSaveable { mutableStateOf(false) }
    val showILanzouAddAccount = rememberSaveable { mutableStateOf(false) }
    val showLanzouAddAccount = rememberSaveable { mutableStateOf(false) }
    // Pages and dialogs over the tabs.
    val showBookmarks = remember { mutableStateOf(false) }
    // Whether the drive pages show a grid instead of a list. It is only passed through to
    // MainScreenContent.
    val driveGridMode = remember { mutableStateOf(false) }
    val showTheme = remember { mutableStateOf(false) }
    val showExperimental = remember { mutableStateOf(false) }
    val showDownloadEngine = remember { mutableStateOf(false) }
    val showStorage = remember { mutableStateOf(false) }
    val showAbout = remember { mutableStateOf(false) }
    val showSupport = remember { mutableStateOf(false) }
    val showOnboarding = remember { mutableStateOf(false) }
    val showAnnouncements = remember { mutableStateOf(false) }
    // Id of the announcement to open in detail. It is set together with showAnnouncements by the
    // startup-announcement effect further down.
    val announcementDetailId = remember { mutableStateOf<String?>(null) }
    val showGitHubTokenDialog = remember { mutableStateOf(false) }
    val showGitHubClearConfirm = remember { mutableStateOf(false) }
    val showCloseDialog = remember { mutableStateOf(false) }
    // Filled in by handleCloseRequest so the close dialog can tell whether downloads are still in
    // the task list.
    val closeDialogHasDownloads = remember { mutableStateOf(false) }
    // A non-null release found by the startup update check makes the update dialog below appear.
    // Setting it back to null closes the dialog.
    val startupUpdateRelease = remember { mutableStateOf<UpdateChecker.Release?>(null) }

    // This is handed to the tab content so each tab can keep its saveable state while another tab
    // is shown.
    val saveableStateHolder = rememberSaveableStateHolder()
    // This scope is tied to MainScreen's composition. Coroutines launched from it, including the
    // browser-bridge enqueues, are cancelled when MainScreen leaves composition.
    val scope = rememberCoroutineScope()


    // Each drive client is built once and then shared by its account repository, its cloud view
    // model, the quota map and its resolve repository.
    val quarkApi = remember { QuarkApi() }
    val ucApi = remember { UCApi() }
    val xunleiApi = remember { XunleiApi() }
    val baiduApi = remember { BaiduApi() }
    val c139Api = remember { C139Api() }
    val pan123Api = remember { Pan123Api() }
    val pan115Api = remember { Pan115Api() }
    val guangyaApi = remember { GuangYaApi() }
    val ilanzouApi = remember { ILanzouApi() }
    val lanzouApi = remember { LanzouApi() }


    // One database handle serves every DAO below: account tables, download tasks, bookmarks and
    // link history.
    val database = remember { AppDatabase.get() }
    val settingsRepository = remember { SettingsRepository() }
    // glass starts from the homeShortcutEnabled setting, read once when first remembered. Later
    // changes go through the state, not back through this read.
    val glass = remember { mutableStateOf(settingsRepository.homeShortcutEnabled) }
    // Whether a GitHub token is stored; cleared when the API reports unauthorized
    val gitHubToken = remember { mutableStateOf(GitHubTokenStore.hasToken()) }
    // The token is passed as a lambda rather than a value, so GitHubApi can fetch whatever
    // GitHubTokenStore holds at the moment it calls it. A token saved after this point is then
    // seen without rebuilding the client.
    val gitHubApi = remember {
        GitHubApi(tokenStore = { GitHubTokenStore.get() }).apply {
            // On an unauthorized reply the stored token is dropped and gitHubToken flips to false.
            // The UI that reads gitHubToken then shows no token as present.
            onUnauthorized = {
                GitHubTokenStore.clear()
                gitHubToken.value = false
            }
        }
    }


    // Each account repository pairs its drive's DAO with the matching API client. All are
    // remembered without keys, so they live for the whole composition.
    val quarkRepository  = remember { QuarkAccountRepository(database.quarkAccountDao(), quarkApi) }
    val ucRepository  = remember { UCAccountRepository(database.ucAccountDao(), ucApi) }
    val xunleiRepository  = remember { XunleiAccountRepository(database.xunleiAccountDao(), xunleiApi) }
    val baiduRepository  = remember { BaiduAccountRepository(database.baiduAccountDao(), baiduApi) }
    val c139Repository = remember { C139AccountRepository(database.c139AccountDao(), c139Api) }
    val pan123Repository = remember { Pan123AccountRepository(database.pan123AccountDao(), pan123Api) }
    val pan115Repository = remember { Pan115AccountRepository(database.pan115AccountDao(), pan115Api) }
    val guangyaRepository = remember { GuangYaAccountRepository(database.guangyaAccountDao(), guangyaApi) }
    val ilanzouRepository = remember { ILanzouAccountRepository(database.ilanzouAccountDao(), ilanzouApi) }
    val lanzouRepository = remember { LanzouAccountRepository(database.lanzouAccountDao(), lanzouApi) }
    // GuangYaApi obtains its device id by calling back into the repository. This line is not
    // inside remember, so the callback is set again on every recomposition.
    guangyaApi.setDeviceIdProvider { guangyaRepository.getDeviceId() }
    // The backup manager gets one DAO per drive plus the video-account DAO, so a backup can span
    // all stored logins.
    val authBackupManager = remember {
        AuthBackupManager(
            quarkDao = database.quarkAccountDao(),
            ucDao = database.ucAccountDao(),
            xunleiDao = database.xunleiAccountDao(),
            baiduDao = database.baiduAccountDao(),
            c139Dao = database.c139AccountDao(),
            pan123Dao = database.pan123AccountDao(),
            pan115Dao = database.pan115AccountDao(),
            guangyaDao = database.guangyaAccountDao(),
            ilanzouDao = database.ilanzouAccountDao(),
            lanzouDao = database.lanzouAccountDao(),
            videoDao = database.videoAccountDao()
        )
    }
    // Every setting reaches the manager as a provider lambda instead of a copied value. The
    // manager can therefore read the current download directory, thread count per host, speed
    // limit, retries and engine choice each time it asks, after the user changes them in settings.
    val downloadManager = remember {
        DownloadManager(
            dao = database.downloadTaskDao(),
            chunkDownloader = ChunkDownloader(
                clientProvider = { HttpClients.downloadClient() }
            ),
            maxConnectionsProvider = { host -> settingsRepository.getDownloadThreads(host) },
            downloadDirProvider = { settingsRepository.getDownloadDir() },
            maxTasksProvider = { settingsRepository.getMaxConcurrentDownloads() },
            speedLimitProvider = { settingsRepository.getDownloadSpeedLimit() },
            retryTimesProvider = { settingsRepository.getDownloadRetryCount() },
            keepAwakeProvider = { settingsRepository.getKeepAwakeWhileDownloading() },
            showSpeedProvider = { settingsRepository.getNotificationShowSpeed() },
            directWriteSingleProvider = { settingsRepository.getDirectWriteSingleThread() },
            directWriteMultiProvider = { settingsRepository.getDirectWriteMultiThread() },
            gopeedEngineEnabledProvider = { settingsRepository.isGopeedEngineEnabled() }
        )
    }
    // Until the first emission the list is empty. A close request handled before tasks load
    // therefore sees no running downloads.
    val downloadTasks = downloadManager.tasks.collectAsState(initial = emptyList())

    // 夸克账号信息
    val quarkAccountVm : QuarkAccountViewModel  = viewModel(factory = QuarkAccountViewModel. Factory(quarkRepository))
    // UC账号信息
    val ucAccountVm    : UCAccountViewModel     = viewModel(factory = UCAccountViewModel.Factory(ucRepository))
    // 迅雷账号信息
    val xunleiAccountVm    : XunleiAccountViewModel     = viewModel(factory = XunleiAccountViewModel.Factory(xunleiRepository))
    // 百度账号信息
    val baiduAccountVm :BaiduAccountViewModel = viewModel(factory = BaiduAccountViewModel.Factory(baiduRepository))
    // 139 云盘账号信息
    val c139AccountVm :C139AccountViewModel = viewModel(factory = C139AccountViewModel.Factory(c139Repository))
    // 123 云盘账号信息
    val pan123AccountVm :Pan123AccountViewModel = viewModel(factory = Pan123AccountViewModel.Factory(pan123Repository))
    // 115 云盘账号信息
    val pan115AccountVm :Pan115AccountViewModel = viewModel(factory = Pan115AccountViewModel.Factory(pan115Repository))
    // 光鸭 云盘账号信息
    val guangYaAccountVm :GuangYaAccountViewModel = viewModel(factory = GuangYaAccountViewModel.Factory(guangyaRepository))
    // iLanzou账号信息
    val iLanzouAccountVm :ILanzouAccountViewModel = viewModel(factory = ILanzouAccountViewModel.Factory(ilanzouRepository))
    // 蓝奏云盘账号信息
    val lanzouAccountVm :LanzouAccountViewModel = viewModel(factory = LanzouAccountViewModel.Factory(lanzouRepository))
    // Multi-account view model
    val accountDirectory = remember(database) { AccountDirectory(database) }
    // viewModel() returns the instance already held for this owner and class. The factory, with
    // the repository it captured, is only used the first time a view model is created.
    val multiAccountVm   : MultiAccountViewModel   = viewModel(factory = MultiAccountViewModel.Factory(accountDirectory))
    // Video-account view model: login state and accounts
    val videoAccountVm   : VideoAccountViewModel   = viewModel(factory = VideoAccountViewModel.Factory())
    // Video login state and accounts are collected here so the sheet and login page below, and
    // MainScreenContent, recompose when they change.
    val videoLoginState = videoAccountVm.loginState.collectAsState()
    val videoAccounts = videoAccountVm.accounts.collectAsState()
    // A non-null value opens the video login page. It is also one of the conditions in loginShown
    // below.
    val videoLoginPlatform = remember { mutableStateOf<VideoPlatform?>(null) }
    // Marks that the login page was opened to add another account, not to sign in again. The "add"
    // action of the account sheet sets it.
    val videoLoginNewAccount = remember { mutableStateOf(false) }
    // A non-null value shows the VideoAccountSheet for that platform over the tabs.
    val videoSheetPlatform = remember { mutableStateOf<VideoPlatform?>(null) }


    // Video-resolve view model
    val videoResolveVm   : VideoResolveViewModel   = viewModel(factory = VideoResolveViewModel.Factory())
    // The text being resolved on the video page; null while that page is closed.
    val videoResolveText = remember { mutableStateOf<String?>(null) }

    // Opens the login flow of the given drive
    val onAddAccount: (String) -> Unit = { platform ->
        scope.launch {
            // The call is launched in the composition scope, so the add-account flow can suspend
            // without blocking the click handler.
            addAccountAction(
                platform, quarkAccountVm, ucAccountVm, xunleiAccountVm, baiduAccountVm, c139AccountVm, pan123AccountVm,
                pan115AccountVm, guangYaAccountVm, iLanzouAccountVm, lanzouAccountVm, multiAccountVm,
                showQuarkAddAccount, showUcAddAccount, showXunleiAddAccount, showBaiduAddAccount, showC139AddAccount,
                showPan123AddAccount, showPan115AddAccount, showGuangYaAddAccount, showILanzouAddAccount, showLanzouAddAccount,
            )
        }
    }

    // 夸克云盘
    val quarkCloudVm:QuarkCloudViewModel = viewModel(factory = QuarkCloudViewModel.Factory(quarkApi, { quarkRepository.getActiveCookie() }, manager = downloadManager))
    // The credential comes in as a lambda, so the view model reads the repository's active cookie
    // when it asks rather than keeping the one present at creation.
    val ucCoudVm:UCCoudViewModel = viewModel(factory = UCCoudViewModel.Factory(ucApi, { ucRepository.getActiveCookie() }, manager = downloadManager))
    // Both Xunlei callbacks are assigned on every recomposition. The API calls them to refresh an
    // expired access token with the given refresh token, and to refresh a web captcha for an
    // action and its metadata.
    xunleiApi.refreshTokenProvider = { refreshToken -> xunleiRepository.refreshAccessToken(xunleiApi, refreshToken) }
    xunleiApi.webCaptchaRefresher = { action, meta -> xunleiRepository.refreshWebCaptcha(action, meta) }
    // Xunlei calls need three values, so the cloud view model gets separate providers for access
    // token, captcha token and user id.
    val xunleiCloudVm:XunleiCloudViewModel = viewModel(factory = XunleiCloudViewModel.Factory(
        xunleiApi,
        { xunleiRepository.getAccessToken() },
        { xunleiRepository.getCaptchaToken() },
        { xunleiRepository.getUserId() },
        manager = downloadManager
    ))
    // Baidu and Pan115 use the active cookie, C139 an authorization value, and Pan123 an access
    // token, each read through its repository at call time.
    val baiduCloudVm:BaiduCloudViewModel=viewModel(factory = BaiduCloudViewModel.Factory(baiduApi, { baiduRepository.getActiveCookie() }, manager = downloadManager))
    val c139CloudVm:C139CloudViewModel=viewModel(factory = C139CloudViewModel.Factory(c139Api, { c139Repository.getAuthorization() }, manager = downloadManager))
    val pan123CloudVm:Pan123CloudViewModel=viewModel(factory = Pan123CloudViewModel.Factory(pan123Api, { pan123Repository.getAccessToken() }, manager = downloadManager))
    // The account flow is mapped to a Boolean "has an account" flow, so the view model only sees
    // login presence, not the account details. The next three drives do the same.
    val pan115CloudVm:Pan115CloudViewModel=viewModel(factory = Pan115CloudViewModel.Factory(pan115Api, { pan115Repository.getActiveCookie() }, downloadManager, pan115AccountVm.pan115Account.map { it != null }))
    // GuangYa, ILanzou and Lanzou get their whole repository instead of a credential lambda, plus
    // the shared download manager.
    val guangYaCloudVm:GuangYaCloudViewModel=viewModel(factory = GuangYaCloudViewModel.Factory(guangyaApi, guangyaRepository,downloadManager, guangYaAccountVm.guangyaAccount.map { it != null }))
    val iLanzouCloudVm:ILanzouCloudViewModel=viewModel(factory = ILanzouCloudViewModel.Factory(ilanzouApi, ilanzouRepository, downloadManager, iLanzouAccountVm.ilanzouAccount.map { it != null }))
    val lanzouCloudVm:LanzouCloudViewModel=viewModel(factory = LanzouCloudViewModel.Factory(lanzouApi, lanzouRepository, downloadManager, lanzouAccountVm.lanzouAccount.map { it != null }))

    // 网盘容量信息
    val driveQuotaVm   : DriveQuotaViewModel   = viewModel(factory = DriveQuotaViewModel.Factory(mapOf(
        "quark" to { quarkRepository.getActiveCookie()?.let { quarkApi.getQuota(it) } },
        "uc" to { ucRepository.getActiveCookie()?.let { ucApi.getQuota(it) } },
        "xunlei" to { xunleiRepository.getAccessToken()?.let { xunleiApi.getQuota(it, xunleiRepository.getCaptchaToken().orEmpty(), xunleiRepository.getUserId().orEmpty()) } },
        "baidu" to { baiduRepository.getActiveCookie()?.let { baiduApi.getQuota(it) } },
        "c139" to { c139Repository.getAuthorization()?.let { c139Api.getQuota(it) } },
        "pan123" to { pan123Repository.getAccessToken()?.let { pan123Api.getQuota(it) } },
        "pan115" to { pan115Repository.getActiveCookie()?.let { pan115Api.getQuota(it) } },
        "guangya" to { guangyaRepository.getAccessToken()?.let { guangyaApi.getQuota(it) } },
        "ilanzou" to { ilanzouRepository.getActiveCookie()?.let { ilanzouApi.getQuota(it) } },
    )))

    // Unlike the refresher installed on xunleiApi above, this refresher takes no explicit refresh
    // token and leaves the choice of token to the repository.
    val xunleiResolveRepository = remember {
        XunleiResolveRepository(
            xunleiApi,
            { xunleiRepository.getAccessToken() },
            { xunleiRepository.getCaptchaToken() },
            { xunleiRepository.getUserId() },
            { xunleiRepository.refreshAccessToken(xunleiApi) }
        )
    }
    // Baidu, C139, Pan115 and Lanzou resolvers need only the API client. Pan123 and GuangYa also
    // take an access-token provider, and ILanzou takes its repository. Quark and UC resolvers are
    // built inline in the factory call below.
    val baiduResolveRepository = remember { BaiduResolveRepository(baiduApi) }
    val c139ResolveRepository = remember { C139ResolveRepository(c139Api) }
    val pan123ResolveRepository = remember { Pan123ResolveRepository(pan123Api, { pan123Repository.getAccessToken() }) }
    val pan115ResolveRepository = remember { Pan115ResolveRepository(pan115Api) }
    val guangyaResolveRepository = remember { GuangYaResolveRepository(guangyaApi, { guangyaRepository.getAccessToken() }) }
    val ilanzouResolveRepository = remember { ILanzouResolveRepository(ilanzouApi, ilanzouRepository) }
    val lanzouResolveRepository = remember { LanzouResolveRepository(lanzouApi) }

    // 分享链接解析器
    val resolveVm    : ResolveViewModel        = viewModel(factory = ResolveViewModel.Factory(
        quarkRepository, QuarkResolveRepository(quarkApi),
        ucRepository, UCResolveRepository(ucApi),
        xunleiRepository, xunleiResolveRepository,
        baiduRepository, baiduResolveRepository,
        c139Repository, c139ResolveRepository,
        pan123Repository, pan123ResolveRepository,
        pan115Repository, pan115ResolveRepository,
        guangyaRepository, guangyaResolveRepository,
        ilanzouRepository, ilanzouResolveRepository,
        lanzouRepository, lanzouResolveRepository,
        downloadManager,
        database.bookmarkDao(),
        database.linkHistoryDao(),
        gitHubApi,
        { java.net.InetAddress.getLocalHost().hostName },
        { settingsRepository.getQuarkNoSaveDownload() }
    ))
    // 下载管理
    val downloadVm   : DownloadViewModel       = viewModel(factory = DownloadViewModel.Factory(downloadManager))
    // 书签
    val bookmarkVm: BookmarkViewModel = viewModel(factory = BookmarkViewModel.Factory(database.bookmarkDao()))
    // Bookmarks are collected once here and handed down to MainScreenContent.
    val bookmarks = bookmarkVm.bookmarks.collectAsState()


    // Each drive's current account is collected as state for MainScreenContent. A null value
    // presumably means no login, matching the map { it != null } flows above.
    val quarkAccount = quarkAccountVm.quarkAccount.collectAsState()
    val ucAccount = ucAccountVm.ucAccount.collectAsState()
    val xunleiAccount = xunleiAccountVm.xunleiAccount.collectAsState()
    val baiduAccount = baiduAccountVm.baiduAccount.collectAsState()
    val c139Account = c139AccountVm.c139Account.collectAsState()
    val pan123Account = pan123AccountVm.pan123Account.collectAsState()
    val pan115Account = pan115AccountVm.pan115Account.collectAsState()
    val guangYaAccount = guangYaAccountVm.guangyaAccount.collectAsState()
    val iLanzouAccount = iLanzouAccountVm.ilanzouAccount.collectAsState()
    val lanzouAccount = lanzouAccountVm.lanzouAccount.collectAsState()
    // This view model has no dependencies, so a plain initializer lambda serves as its factory.
    val announcementVm: AnnouncementViewModel = viewModel { AnnouncementViewModel() }
    // The by delegate reads the collected value directly. The effect further down keys on it.
    val startupAnnouncement by announcementVm.startupAnnouncement.collectAsState()

    // Switches to the downloads tab once a resolved download has started
    LaunchedEffect(resolveVm.downloadStarted) {
        // The effect restarts whenever the value of resolveVm.downloadStarted changes, because
        // that value is its key.
        handleDownloadStarted(resolveVm, selectedTab)
    }
    // The window's close button: tray, exit or ask, as set.
    LaunchedEffect(closeRequested) {
        // Keyed on closeRequested, so it runs both when the flag rises and when it is reset. The
        // flag is passed in so the handler can tell which case it is. Minimising goes through
        // minimizeToTray, which also posts the tray notification.
        handleCloseRequest(
            closeRequested, settingsRepository, { minimizeToTray(onWindowClose) }, onForceQuit,
            onCloseRequestedHandled, downloadTasks, closeDialogHasDownloads, showCloseDialog,
        )
    }
    // Requests from the browser extension: Bilibili and video pages are parsed and enqueued, a
    // taken-over download is enqueued once its dialog is accepted.
    DisposableEffect(Unit) {
        // Each bridge callback launches the enqueue and returns true at once, before parsing or
        // enqueueing has finished. The work belongs to the composition scope and is cancelled with
        // it.
        BrowserBridge.onBiliRequest = { req -> scope.launch { enqueueBiliRequest(videoResolveVm, req, downloadManager, selectedTab) }; true }
        BrowserBridge.onVideoRequest = { req -> scope.launch { enqueueVideoRequest(videoResolveVm, req, downloadManager, selectedTab) }; true }
        // The accept callback receives the hooked download, the chosen directory and a thread
        // count, and enqueues it in the composition scope.
        BrowserHookController.onAccept = { hook, dir, threads ->
            scope.launch { enqueueHookDownload(downloadManager, hook, dir, threads, selectedTab) }
        }
        // onDispose runs when MainScreen leaves composition, after the callbacks installed above
        // are no longer wanted.
        onDispose {
            BrowserBiliDisposable().dispose()
            BrowserVideoDisposable().dispose()
            BrowserAcceptDisposable().dispose()
        }
    }
    // Startup: onboarding, announcements, the GitHub mirror, the download engine's state, the update check.
    LaunchedEffect(Unit) {
        // The startup steps run in this order inside one coroutine. A step that suspends delays
        // the ones after it.
        Log.d(TAG, "MainScreen started")
        MainScreenOnboardingCheck()(showOnboarding)
        MainScreenAnnouncementCheck()(announcementVm)
        MainScreenGitHubSync()()
        // The Gopeed sync gets the composition scope, so work it launches ends with MainScreen.
        GopeedSyncAction().invoke(scope)
        MainScreenStartupUpdateCheck()(settingsRepository, startupUpdateRelease)
    }
    LaunchedEffect(startupAnnouncement) {
        // A null announcement leaves the effect at once. When one arrives, its id is stored before
        // the overlay is raised so the overlay opens on that notice. consumeStartupAnnouncement
        // comes last, after both states are set.
        val notice = startupAnnouncement ?: return@LaunchedEffect
        announcementDetailId.value = notice.id
        showAnnouncements.value = true
        announcementVm.consumeStartupAnnouncement()
    }

    val topAppBarState = rememberTopAppBarState()
    // With exitUntilCollapsed, the top bar collapses as content scrolls up and expands again only
    // when the content is scrolled back to its top.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior(topAppBarState)
    val snackbarHostState = rememberGlobalSnackbarHostState()
    // Overlay pages fade in while growing from 96% to full size over 220 ms. They leave by fading
    // and shrinking to 96% over 160 ms, so closing is quicker than opening.
    val pageEnter = fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 0.96f)
    val pageExit = fadeOut(tween(160)) + scaleOut(tween(160), targetScale = 0.96f)

    // Children of this Box are drawn in order, each above the last. Every overlay after
    // MainScreenContent therefore covers it.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Sets the default content color for everything inside to the theme's onBackground.
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
            // Arguments are positional, so their order must match MainScreenContent's parameter
            // list. Swapping two states of the same type would compile but wire the wrong flag.
            MainScreenContent(
                settingsRepository, scope, { minimizeToTray(onWindowClose) }, onForceQuit, selectedTab, resolveVm,
                showBookmarks, driveGridMode, driveQuotaVm, saveableStateHolder, scrollBehavior,
                quarkCloudVm, xunleiCloudVm, baiduCloudVm, c139CloudVm, ucCoudVm, pan123CloudVm, pan115CloudVm,
                guangYaCloudVm, videoResolveVm, iLanzouCloudVm, lanzouCloudVm,
                showQuarkAddAccount, quarkAccountVm, showUcAddAccount, ucAccountVm, showXunleiAddAccount, xunleiAccountVm,
                showBaiduAddAccount, baiduAccountVm, showC139AddAccount, c139AccountVm, showPan123AddAccount, pan123AccountVm,
                showPan115AddAccount, pan115AccountVm, showGuangYaAddAccount, guangYaAccountVm,
                showILanzouAddAccount, iLanzouAccountVm, showLanzouAddAccount, lanzouAccountVm,
                gitHubApi, multiAccountVm, onAddAccount, downloadVm, showTheme, showExperimental, showDownloadEngine,
                showStorage, showAbout, showSupport, authBackupManager, downloadManager, glass, bookmarks, videoResolveText,
                quarkAccount, ucAccount, xunleiAccount, baiduAccount, c139Account, pan123Account, pan115Account,
                guangYaAccount, iLanzouAccount, lanzouAccount, videoLoginState, videoAccounts, gitHubToken,
                showGitHubTokenDialog, showGitHubClearConfirm, videoLoginNewAccount, videoLoginPlatform, videoSheetPlatform,
                { VideoResolvePage(videoResolveVm, scope, downloadManager, selectedTab, videoResolveText)() },
                bookmarkVm, showXunleiCaptcha, xunleiCaptchaUrl, xunleiCaptchaToken, showCloseDialog, closeDialogHasDownloads,
            )

            // The overlay stays composed while its exit animation runs. The back handler only
            // closes it by clearing the same flag that shows it.
            AnimatedVisibility(showAbout.value, Modifier.fillMaxSize(), enter = pageEnter, exit = pageExit) {
                BackHandler { showAbout.value = false }
                with(AboutOverlayContent(showAbout, showOnboarding)) { Content() }
            }
            // Support panel: shown by showSupport; back closes it.
            AnimatedVisibility(showSupport.value, Modifier.fillMaxSize(), enter = pageEnter, exit = pageExit) {
                BackHandler { showSupport.value = false }
                with(SupportPanelContent(showSupport)) { invoke() }
            }
            // The announcement overlay receives the detail id, so a startup notice opens in detail
            // and others open in the list.
            AnimatedVisibility(showAnnouncements.value, Modifier.fillMaxSize(), enter = pageEnter, exit = pageExit) {
                BackHandler { showAnnouncements.value = false }
                AnnouncementOverlayContent(announcementVm, showAnnouncements, announcementDetailId)(this)
            }
            // Onboarding has no back handler here. It gets onForceQuit and its own flag, so only
            // its content can close it or quit.
            AnimatedVisibility(showOnboarding.value, Modifier.fillMaxSize(), enter = pageEnter, exit = pageExit) {
                OnboardingContent(onForceQuit, showOnboarding)
            }

            // A newer release found at startup: download it (through the GitHub mirror in use), skip this
            // version (not offered when it is required), or decide later.
            startupUpdateRelease.value?.let { release ->
                val mandatory = release.isMandatoryFor(UpdateChecker.currentVersion())
                // mandatory is true when the release is required for the current version. Then
                // dismissing is ignored and neither skip button is drawn, so "下载" is the only way
                // out. Download takes only the first asset and queues it with the active mirror
                // prefix. With no assets it opens the release page in the browser instead.
                FadeAlertDialog(
                    visible = true,
                    onDismissRequest = { if (!mandatory) startupUpdateRelease.value = null },
                    title = { Text("发现新版本 ${release.tagName}") },
                    text = { Text(release.body.ifBlank { release.name }.take(600)) },
                    dismissButton = {
                        if (!mandatory) {
                            // Saves the tag under ignored_version in the misc prefs and closes the
                            // dialog. The update check is the part that can read this key later.
                            TextButton(onClick = {
                                AppContext.miscPrefs.put("ignored_version", release.tagName)
                                startupUpdateRelease.value = null
                            }) { Text("忽略此版本") }
                            // "Later" only clears the state and stores nothing, so the same
                            // release can be offered again on the next start.
                            TextButton(onClick = { startupUpdateRelease.value = null }) { Text("稍后") }
                        }
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            val asset = release.assets.firstOrNull()
                            if (asset == null) DesktopActions.openUrl(release.htmlUrl)
                            else scope.launch { enqueueMirroredDownload(downloadManager, asset.url, GitHubMirror.activePrefix(), asset.name, selectedTab) }
                            startupUpdateRelease.value = null
                        }) { Text("下载") }
                    },
                )
            }

            // The sheet lies over the tabs, which stay underneath it.
            videoSheetPlatform.value?.let { platform ->
                VideoAccountSheet(
                    platform = platform,
                    existingAccounts = videoAccounts.value.filter { it.platform == platform.name },
                    { accountId -> setPrimaryVideoAccount(videoAccountVm, platform, accountId) },
                    { accountId, remark -> updateVideoAccountRemark(videoAccountVm, accountId, remark) },
                    { accountId -> removeVideoAccount(videoAccountVm, accountId) },
                    {
                        // The sheet closes before the login platform is set, so the login page
                        // takes its place.
                        videoSheetPlatform.value = null
                        // Marks the coming login as adding a further account on this platform.
                        videoLoginNewAccount.value = true
                        // The platform is set last. Its non-null value is what makes the login
                        // page appear through loginShown.
                        videoLoginPlatform.value = platform
                    },
                    { },
                    onDismiss = { closeVideoAccountManager(videoSheetPlatform) }
                )
            }

            // Login pages: the first raised flag wins and is drawn over everything above.
            val loginShown = showQuarkAddAccount.value || showUcAddAccount.value || showXunleiWebLogin.value ||
                showXunleiAddAccount.value || showBaiduAddAccount.value || showC139AddAccount.value ||
                showPan115AddAccount.value || videoLoginPlatform.value != null
            // The Surface paints the theme background over everything beneath. The run label lets
            // each branch return after drawing one page, so if both showQuarkAddAccount and
            // showUcAddAccount are true, only the Quark page shows. Only the flags in loginShown
            // raise this Surface; the Pan123, GuangYa, ILanzou and Lanzou flags go to
            // MainScreenContent.
            if (loginShown) Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { run loginPages@{
        // Back cancels the add in the view model as well as hiding the page. Dismiss only hides
        // it.
        if (showQuarkAddAccount.value) {
            QuarkLoginScreen(
                viewModel = quarkAccountVm,
                onBack = {
                    quarkAccountVm.cancelAddAccount()
                    showQuarkAddAccount.value = false
                },
                onDismiss = { showQuarkAddAccount.value = false }
            )
            // Stops here so no later login page is drawn on top.
            return@loginPages
        }
        // UC page: the same cancel-versus-dismiss split as Quark.
        if (showUcAddAccount.value) {
            UCLoginScreen(
                viewModel = ucAccountVm,
                onBack = {
                    ucAccountVm.cancelAddAccount()
                    showUcAddAccount.value = false
                },
                onDismiss = { showUcAddAccount.value = false }
            )
            return@loginPages
        }
        // The web login is checked before the normal Xunlei page. When both flags are up the web
        // page wins. Its back action lowers its own flag and raises the normal page.
        if (showXunleiWebLogin.value) {
            XunleiWebLoginScreen(
                viewModel = xunleiAccountVm,
                onBack = {
                    showXunleiWebLogin.value = false
                    showXunleiAddAccount.value = true
                },
                onDismiss = { showXunleiWebLogin.value = false }
            )
            return@loginPages
        }
        // The normal Xunlei page has two extra callbacks, in order: the captcha hand-off and the
        // switch to web login.
        if (showXunleiAddAccount.value) {
            XunleiLoginScreen(
                viewModel = xunleiAccountVm,
                onBack = {
                    xunleiAccountVm.cancelAddAccount()
                    showXunleiAddAccount.value = false
                },
                onDismiss = { showXunleiAddAccount.value = false },
                { url, token ->
                    xunleiCaptchaUrl.value = url
                    // The captcha URL and token are stored before the flags flip, so the captcha
                    // view that MainScreenContent draws has both values when it appears.
                    xunleiCaptchaToken.value = token
                    showXunleiAddAccount.value = false
                    // showXunleiCaptcha is not in loginShown. The captcha is drawn by
                    // MainScreenContent, and this Surface closes because the add flag is now
                    // false.
                    showXunleiCaptcha.value = true
                },
                {
                    showXunleiAddAccount.value = false
                    // Swapping the two flags replaces the normal Xunlei page with the web login
                    // page in one pass.
                    showXunleiWebLogin.value = true
                }
            )
            return@loginPages
        }
        // Baidu page: back cancels in the view model, dismiss only hides.
        if (showBaiduAddAccount.value) {
            BaiduLoginScreen(
                viewModel = baiduAccountVm,
                onBack = {
                    baiduAccountVm.cancelAddAccount()
                    showBaiduAddAccount.value = false
                },
                onDismiss = { showBaiduAddAccount.value = false }
            )
            return@loginPages
        }
        // C139 page: same pattern.
        if (showC139AddAccount.value) {
            C139LoginScreen(
                viewModel = c139AccountVm,
                onBack    = {
                    c139AccountVm.cancelAddAccount()
                    showC139AddAccount.value = false
                },
                onDismiss = { showC139AddAccount.value = false }
            )
            return@loginPages
        }
        // Pan115 page: same pattern. It is the last drive branch before the video login.
        if (showPan115AddAccount.value) {
            Pan115LoginScreen(
                viewModel = pan115AccountVm,
                onBack = {
                    pan115AccountVm.cancelAddAccount()
                    showPan115AddAccount.value = false
                },
                onDismiss = { showPan115AddAccount.value = false }
            )
            return@loginPages
        }

        // Video-account login page
        val plat = videoLoginPlatform.value
        // Reached only when no drive login flag is raised. The video login content gets the
        // add-another flag and the platform state, so it can clear them when it finishes.
        if (plat != null) MainScreenVideoLoginContent(plat, videoAccountVm, videoLoginNewAccount, videoLoginPlatform)()
            } }
            // The snackbar host comes last, so messages draw above the sidebar, the content and every page.
            SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
        }
    }
}

// ==================== 设置读取 ====================

private fun readDownloadRetryCount(repository: SettingsRepository): Int =
    repository.downloadRetryCount

/**
 * Thin readers of single settings. Each returns the repository property as it is now.
 */
private fun readKeepAwakeWhileDownloading(repository: SettingsRepository): Boolean =
    repository.keepAwakeWhileDownloading

/**
 * Reads whether the download notification should include speed.
 */
private fun readNotificationShowSpeed(repository: SettingsRepository): Boolean =
    repository.notificationShowSpeed

/**
 * Direct-write flags are kept separately for single-thread and multi-thread downloads.
 */
private fun readDirectWriteSingleThread(repository: SettingsRepository): Boolean =
    repository.directWriteSingleThread

private fun readDirectWriteMultiThread(repository: SettingsRepository): Boolean =
    repository.directWriteMultiThread

// 当前下载引擎是否为 gopeed
private fun isGopeedEngine(repository: SettingsRepository): Boolean =
    repository.downloadEngine == "gopeed"

/**
 * Reads the Quark setting for downloading without saving into the user's drive.
 */
private fun readQuarkNoSaveDownload(repository: SettingsRepository): Boolean =
    repository.quarkNoSaveDownload

/**
 * Returns the prefix of the GitHub mirror currently active.
 */
private fun currentMirrorPrefix(): String =
    GitHubMirror.activePrefix()

// ==================== 托盘 ====================

// 最小化到托盘后提示下载仍在后台进行
private fun minimizeToTray(onMinimize: () -> Unit) {
    // The window is hidden first, then a tray notification is posted with a fixed title and
    // message.
    onMinimize()
    TrayManager.showNotification(
        "\u51c0\u6d41",
        "\u5df2\u6700\u5c0f\u5316\u5230\u7cfb\u7edf\u6258\u76d8\uff0c\u4e0b\u8f7d\u4ecd\u5728\u540e\u53f0\u7ee7\u7eed",
    )
}

// ==================== 添加账号 ====================

// 按平台打开对应的添加账号弹窗
private fun launchAddAccount(
    scope: CoroutineScope,
    quarkViewModel: QuarkAccountViewModel,
    ucViewModel: UCAccountViewModel,
    xunleiViewModel: XunleiAccountViewModel,
    baiduViewModel: BaiduAccountViewModel,
    c139ViewModel: C139AccountViewModel,
    pan123ViewModel: Pan123AccountViewModel,
    pan115ViewModel: Pan115AccountViewModel,
    guangYaViewModel: GuangYaAccountViewModel,
    iLanzouViewModel: ILanzouAccountViewModel,
    lanzouViewModel: LanzouAccountViewModel,
    multiAccountViewModel: MultiAccountViewModel,
    showQuarkAdd: MutableState<Boolean>,
    showUcAdd: MutableState<Boolean>,
    showXunleiAdd: MutableState<Boolean>,
    showBaiduAdd: MutableState<Boolean>,
    show139Add: MutableState<Boolean>,
    show123Add: MutableState<Boolean>,
    show115Add: MutableState<Boolean>,
    showGuangYaAdd: MutableState<Boolean>,
    showILanzouAdd: MutableState<Boolean>,
    showLanzouAdd: MutableState<Boolean>,
    platform: String,
) {
    // The flag is raised inside a coroutine on the given scope, not at call time. An unknown
    // platform string matches no branch and raises nothing. The C139, Pan123 and Pan115 keys are
    // the bare numbers "139", "123" and "115".
    scope.launch {
        when (platform) {
            "quark" -> showQuarkAdd.value = true
            "uc" -> showUcAdd.value = true
            "xunlei" -> showXunleiAdd.value = true
            "baidu" -> showBaiduAdd.value = true
            "139" -> show139Add.value = true
            "123" -> show123Add.value = true
            "115" -> show115Add.value = true
            "guangya" -> showGuangYaAdd.value = true
            "ilanzou" -> showILanzouAdd.value = true
            "lanzou" -> showLanzouAdd.value = true
        }
    }
}

private fun cancelQuarkAdd(viewModel: QuarkAccountViewModel, showQuarkAdd: MutableState<Boolean>) {
    // Cancel tells the view model to abandon the add before hiding the page. The dismiss helpers
    // that follow only hide it.
    viewModel.cancelAddAccount()
    showQuarkAdd.value = false
}

/**
 * Hides the Quark page without touching the view model.
 */
private fun dismissQuarkAdd(showQuarkAdd: MutableState<Boolean>) {
    showQuarkAdd.value = false
}

private fun cancelUcAdd(viewModel: UCAccountViewModel, showUcAdd: MutableState<Boolean>) {
    // UC counterpart of cancelQuarkAdd.
    viewModel.cancelAddAccount()
    showUcAdd.value = false
}

private fun dismissUcAdd(showUcAdd: MutableState<Boolean>) {
    showUcAdd.value = false
}

// 从迅雷备用登录返回迅雷添加弹窗
private fun backToXunleiAdd(showXunleiAltLogin: MutableState<Boolean>, showXunleiAdd: MutableState<Boolean>) {
    // Lowers the alternative-login flag and raises the Xunlei add page, swapping one page for the
    // other.
    showXunleiAltLogin.value = false
    showXunleiAdd.value = true
}

private fun dismissXunleiAltLogin(showXunleiAltLogin: MutableState<Boolean>) {
    showXunleiAltLogin.value = false
}

private fun cancelXunleiAdd(viewModel: XunleiAccountViewModel, showXunleiAdd: MutableState<Boolean>) {
    // Cancels the Xunlei add in the view model, then hides the page.
    viewModel.cancelAddAccount()
    showXunleiAdd.value = false
}

private fun dismissXunleiAdd(showXunleiAdd: MutableState<Boolean>) {
    showXunleiAdd.value = false
}

// 记下两段文本后从迅雷添加弹窗切换到验证弹窗
private fun openXunleiVerification(
    firstText: MutableState<String>,
    secondText: MutableState<String>,
    showXunleiAdd: MutableState<Boolean>,
    showXunleiVerification: MutableState<Boolean>,
    first: String,
    second: String,
) {
    // Both texts are written before the flags change, so the verification page has them when it
    // opens.
    firstText.value = first
    secondText.value = second
    showXunleiAdd.value = false
    showXunleiVerification.value = true
}

private fun openXunleiAltLogin(showXunleiAdd: MutableState<Boolean>, showXunleiAltLogin: MutableState<Boolean>) {
    // Reverse of backToXunleiAdd: the add page closes and the alternative login opens.
    showXunleiAdd.value = false
    showXunleiAltLogin.value = true
}

private fun cancelBaiduAdd(viewModel: BaiduAccountViewModel, showBaiduAdd: MutableState<Boolean>) {
    // Baidu counterpart of the cancel helpers above.
    viewModel.cancelAddAccount()
    showBaiduAdd.value = false
}

private fun dismissBaiduAdd(showBaiduAdd: MutableState<Boolean>) {
    showBaiduAdd.value = false
}

private fun cancel139Add(viewModel: C139AccountViewModel, show139Add: MutableState<Boolean>) {
    // C139 counterpart: cancel in the view model, then hide.
    viewModel.cancelAddAccount()
    show139Add.value = false
}

private fun dismiss139Add(show139Add: MutableState<Boolean>) {
    show139Add.value = false
}

private fun cancel115Add(viewModel: Pan115AccountViewModel, state: MutableState<Boolean>) {
    // Pan115 takes the flag as a generic state but follows the same cancel-then-hide order.
    viewModel.cancelAddAccount()
    state.value = false
}

private fun dismiss115Dialog(state: MutableState<Boolean>) {
    state.value = false
}

// ==================== 视频账号 ====================

private fun setPrimaryVideoAccount(viewModel: VideoAccountViewModel, platform: VideoPlatform, id: String) {
    // Delegates straight to the view model: make this account the primary one for the platform.
    viewModel.setPrimary(platform, id)
}

private fun updateVideoAccountRemark(viewModel: VideoAccountViewModel, id: String, remark: String) {
    // Stores a new remark for the account id.
    viewModel.updateRemark(id, remark)
}

private fun removeVideoAccount(viewModel: VideoAccountViewModel, id: String) {
    // Removes a single account by id.
    viewModel.remove(id)
}

// 关闭账号管理，清理该平台 Cookie 后打开登录页
private fun startVideoLogin(
    platform: VideoPlatform,
    managingPlatform: MutableState<VideoPlatform?>,
    showVideoLogin: MutableState<Boolean>,
    loginPlatform: MutableState<VideoPlatform?>,
) {
    // Order matters: the sheet closes and the flag rises first, and the platform's cookieDomain
    // cookies are cleared. Only then is loginPlatform set, which is what makes the login page
    // show.
    managingPlatform.value = null
    showVideoLogin.value = true
    CookieCleaner.clearCookiesForDomains(listOf(platform.cookieDomain))
    loginPlatform.value = platform
}

private fun removeAllVideoAccounts(viewModel: VideoAccountViewModel, platform: VideoPlatform) {
    // Removes every stored account of the given platform.
    viewModel.removeAll(platform)
}

private fun closeVideoAccountManager(managingPlatform: MutableState<VideoPlatform?>) {
    // Clearing the platform hides the VideoAccountSheet.
    managingPlatform.value = null
}

// ==================== 动画 ====================

private fun enterSlideOffset(fullSize: Int): Int = fullSize / 20

/**
 * Integer division gives a twentieth of the size. For example, 1000 px gives 50 and 19 px gives 0,
 * so very small sizes get no offset.
 */
private fun exitSlideOffset(fullSize: Int): Int = fullSize / 20
