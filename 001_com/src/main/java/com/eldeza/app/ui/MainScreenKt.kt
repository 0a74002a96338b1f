package com.eldeza.app.ui

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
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
import com.eldeza.app.ui.screens.VideoLoginScreen
import com.eldeza.app.ui.screens.VideoResolveScreen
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

private const val TAG = "YunX-Main"

@Composable
fun MainScreen(
    homeShortcutEne   : Boolean = false,
    onDismissrequest  : () -> Unit = {},
    onOpenkindView    : () -> Unit = {},
    onShowWhen        : () -> Unit = {},
) {
    // Saveable flags survive configuration changes and process recreation, so an open login screen
    // comes back where it was.
    var selectedTab by rememberSaveable { mutableStateOf(MainTab.HOME) }
    var selectedLoginPlatform by rememberSaveable { mutableStateOf<String?>(null) }
    var showQuarkAddAccount by rememberSaveable { mutableStateOf(false) }
    var showUcAddAccount by rememberSaveable { mutableStateOf(false) }
    var showXunleiAddAccount by rememberSaveable { mutableStateOf(false) }
    var showXunleiWebLogin by rememberSaveable { mutableStateOf(false) }
    var showXunleiCaptcha by rememberSaveable { mutableStateOf(false) }
    var xunleiCaptchaUrl by rememberSaveable { mutableStateOf("") }
    var xunleiCaptchaToken by rememberSaveable { mutableStateOf("") }
    var showBaiduAddAccount by rememberSaveable { mutableStateOf(false) }
    var showC139AddAccount by rememberSaveable { mutableStateOf(false) }
    var showPan123AddAccount by rememberSaveable { mutableStateOf(false) }
    var showPan115AddAccount by rememberSaveable { mutableStateOf(false) }
    var showGuangYaAddAccount by rememberSaveable { mutableStateOf(false) }
    var showILanzouAddAccount by rememberSaveable { mutableStateOf(false) }
    var showLanzouAddAccount by rememberSaveable { mutableStateOf(false) }
    var showAddAccount by rememberSaveable { mutableStateOf(false) }
    var shouldNavigateBackToPlatforms by rememberSaveable { mutableStateOf(false) }
    var hasSavedState by rememberSaveable { mutableStateOf(false) }
    var logoutHasConfirmMethods by rememberSaveable { mutableStateOf(false) }
    var showMedia3Cast by rememberSaveable { mutableStateOf(false) }

    // This is handed to AppNavHost so each tab can keep its saveable state while another tab is
    // shown.
    val saveableStateHolder = rememberSaveableStateHolder()
    val scope = rememberCoroutineScope()


    // Each API client is created once and shared by the account, cloud, quota and resolve layers
    // built below.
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


    val database = remember { AppDatabase.get() }
    val settingsRepository = remember { SettingsRepository() }
    var glass by remember { mutableStateOf(settingsRepository.homeShortcutEnabled) }
    // Whether a GitHub token is stored; cleared when the API reports unauthorized
    var gitHubToken by remember { mutableStateOf(GitHubTokenStore.hasToken()) }
    // When the API reports unauthorized, the stored token is cleared and gitHubToken turns false,
    // so readers of that state recompose.
    val gitHubApi = remember {
        GitHubApi(tokenStore = { GitHubTokenStore.get() }).apply {
            onUnauthorized = {
                GitHubTokenStore.clear()
                gitHubToken = false
            }
        }
    }
    var showResolve  by remember { mutableStateOf(false) }
    var downloadMgr  by remember { mutableStateOf(false) }


    // The repositories have no remember keys, so they are built once. They all share the one
    // database instance from above.
    val quarkRepository  = remember { QuarkAccountRepository(database.quarkAccountDao(), quarkApi) }
    val ucRepository  = remember { UCAccountRepository(database.ucAccountDao(), ucApi) }
    val xunleiRepository  = remember { XunleiAccountRepository(database.xunleiAccountDao(), xunleiApi) }
    val baiduRepository  = remember { BaiduAccountRepository(database.baiduAccountDao(), baiduApi) }
    // The 139 repository takes only the DAO; the API client goes to the cloud and resolve layers
    // instead.
    val c139Repository = remember { C139AccountRepository(database.c139AccountDao()) }
    val pan123Repository = remember { Pan123AccountRepository(database.pan123AccountDao(), pan123Api) }
    val pan115Repository = remember { Pan115AccountRepository(database.pan115AccountDao(), pan115Api) }
    val guangyaRepository = remember { GuangYaAccountRepository(database.guangyaAccountDao(), guangyaApi) }
    val ilanzouRepository = remember { ILanzouAccountRepository(database.ilanzouAccountDao(), ilanzouApi) }
    val lanzouRepository = remember { LanzouAccountRepository(database.lanzouAccountDao(), lanzouApi) }
    // This runs on every recomposition, not only once. It re-registers a lambda that reads the
    // remembered repository, so the provider always points at the same instance.
    guangyaApi.setDeviceIdProvider { guangyaRepository.getDeviceId() }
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
    // Every setting is passed as a lambda, so the download manager reads current values when it
    // needs them. A settings change therefore takes effect without rebuilding the manager.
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
    // The list starts empty until the first emission from the task flow arrives.
    val downloadTasks by downloadManager.tasks.collectAsState(initial = emptyList())
    var shortcutHandled by remember { mutableStateOf(false) }
    var downloadsChecked by remember { mutableStateOf(false) }
    val showWhenCallback = { onShowWhen() }
    // Handles the launch through the home shortcut and pending downloads once
    LaunchedEffect(homeShortcutEne) {
        if (homeShortcutEne && !shortcutHandled) {
            shortcutHandled = true
            // The stored setting decides the branch when the effect runs, not the homeShortcutEne
            // parameter.
            if (settingsRepository.homeShortcutEnabled) onOpenkindView() else onDismissrequest()
        }
        // downloadTasks is read as it stands when the effect runs. Its first value is the empty
        // initial list, and a later change does not restart this effect.
        if (!downloadsChecked && downloadTasks.isNotEmpty()) {
            downloadsChecked = true
            showWhenCallback()
        }
    }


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
    // AccountDirectory is rebuilt only if the database instance changes.
    val multiAccountVm   : MultiAccountViewModel   = viewModel(factory = MultiAccountViewModel.Factory(accountDirectory))
    // Video-account view model: login state and accounts
    val videoAccountVm   : VideoAccountViewModel   = viewModel(factory = VideoAccountViewModel.Factory())
    val videoLoginState by videoAccountVm.loginState.collectAsState()
    val videoAccounts by videoAccountVm.accounts.collectAsState()
    var videoLoginPlatform by remember { mutableStateOf<VideoPlatform?>(null) }
    var returnToVideoSheet by remember { mutableStateOf(false) }
    var videoSheetPlatform by remember { mutableStateOf<VideoPlatform?>(null) }


    // Video-resolve view model
    val videoResolveVm   : VideoResolveViewModel   = viewModel(factory = VideoResolveViewModel.Factory())
    // The video page clears this through onUrlConsumed, so one pending URL is applied only once.
    var pendingVideoUrl by remember { mutableStateOf<String?>(null) }

    // Opens the login flow of the given drive
    val onAddAccount: (String) -> Unit = { platform ->
        scope.launch { multiAccountVm.refresh() }
        when (platform) {
            "quark" -> { quarkAccountVm.cancelRequest(); showQuarkAddAccount = true }
            "uc" -> { ucAccountVm.cancelRequest(); showUcAddAccount = true }
            "xunlei" -> { xunleiAccountVm.cancelRequest(); showXunleiAddAccount = true }
            "baidu" -> { baiduAccountVm.cancelRequest(); showBaiduAddAccount = true }
            "c139" -> { c139AccountVm.cancelRequest(); showC139AddAccount = true }
            "pan123" -> { pan123AccountVm.cancelRequest(); showPan123AddAccount = true }
            "pan115" -> { pan115AccountVm.cancelRequest(); showPan115AddAccount = true }
            "guangya" -> { guangYaAccountVm.cancelRequest(); showGuangYaAddAccount = true }
            "ilanzou" -> { iLanzouAccountVm.cancelRequest(); showILanzouAddAccount = true }
            "lanzou" -> { lanzouAccountVm.cancelRequest(); showLanzouAddAccount = true }
        }
    }

    // 夸克云盘
    val quarkCloudVm:QuarkCloudViewModel = viewModel(factory = QuarkCloudViewModel.Factory(quarkApi, { quarkRepository.getActiveCookie() }, manager = downloadManager))
    // viewModel() uses the factory only when no instance exists in the store yet. The
    // repositories, lambdas and flows passed here are captured once, and later recompositions
    // reuse that instance.
    val ucCoudVm:UCCoudViewModel = viewModel(factory = UCCoudViewModel.Factory(ucApi, { ucRepository.getActiveCookie() }, manager = downloadManager))
    // These are set before the Xunlei view models and resolve repository below are built. Like the
    // GuangYa provider, they are re-set on each recomposition.
    xunleiApi.setRefreshTokenProvider { refreshToken -> xunleiRepository.refreshAccessToken(xunleiApi, refreshToken) }
    xunleiApi.setWebCaptchaRefresher { action, meta -> xunleiRepository.refreshCaptchaToken(action, meta) }
    val xunleiCloudVm:XunleiCloudViewModel = viewModel(factory = XunleiCloudViewModel.Factory(
        xunleiApi,
        { xunleiRepository.getAccessToken() },
        { xunleiRepository.getCaptchaToken() },
        { xunleiRepository.getUserId() },
        manager = downloadManager
    ))
    val baiduCloudVm:BaiduCloudViewModel=viewModel(factory = BaiduCloudViewModel.Factory(baiduApi, { baiduRepository.getActiveCookie() }, manager = downloadManager))
    val c139CloudVm:C139CloudViewModel=viewModel(factory = C139CloudViewModel.Factory(c139Api, { c139Repository.getAuthorization() }, manager = downloadManager))
    val pan123CloudVm:Pan123CloudViewModel=viewModel(factory = Pan123CloudViewModel.Factory(pan123Api, { pan123Repository.getAccessToken() }, manager = downloadManager))
    // The account flow is mapped to a logged-in boolean: null means no active account.
    val pan115CloudVm:Pan115CloudViewModel=viewModel(factory = Pan115CloudViewModel.Factory(pan115Api, { pan115Repository.getActiveCookie() }, downloadManager, pan115AccountVm.pan115Account.map { it != null }))
    val guangYaCloudVm:GuangYaCloudViewModel=viewModel(factory = GuangYaCloudViewModel.Factory(guangyaApi, guangyaRepository,downloadManager, guangYaAccountVm.guangyaAccount.map { it != null }))
    val iLanzouCloudVm:ILanzouCloudViewModel=viewModel(factory = ILanzouCloudViewModel.Factory(ilanzouApi, ilanzouRepository, downloadManager, iLanzouAccountVm.ilanzouAccount.map { it != null }))
    val lanzouCloudVm:LanzouCloudViewModel=viewModel(factory = LanzouCloudViewModel.Factory(lanzouApi, lanzouRepository, downloadManager, lanzouAccountVm.lanzouAccount.map { it != null }))

    // 网盘容量信息
    val driveQuotaVm   : DriveQuotaViewModel   = viewModel(factory = DriveQuotaViewModel.Factory(
        quarkApi, { quarkRepository.getActiveCookie() },
        ucApi, { ucRepository.getActiveCookie() },
        xunleiApi, { xunleiRepository.getAccessToken() }, { xunleiRepository.getCaptchaToken() }, { xunleiRepository.getUserId() },
        baiduApi, { baiduRepository.getActiveCookie() },
        c139Api, { c139Repository.getAuthorization() },
        pan123Api, { pan123Repository.getAccessToken() },
        pan115Api, { pan115Repository.getActiveCookie() },
        guangyaApi, { guangyaRepository.getAccessToken() },
        ilanzouApi, { ilanzouRepository.getActiveCookie() }
    ))

    // The refresh lambda passes no refresh token here, unlike the provider registered on xunleiApi
    // above.
    val xunleiResolveRepository = remember {
        XunleiResolveRepository(
            xunleiApi,
            { xunleiRepository.getAccessToken() },
            { xunleiRepository.getCaptchaToken() },
            { xunleiRepository.getUserId() },
            { xunleiRepository.refreshAccessToken(xunleiApi) }
        )
    }
    // These resolve repositories are remembered, while the Quark and UC ones are created inline in
    // the factory call below. Since the factory runs only once, this makes no difference after the
    // first composition.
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
        { android.os.Build.MODEL },
        { settingsRepository.getQuarkNoSaveDownload() }
    ))
    // 下载管理
    val downloadVm   : DownloadViewModel       = viewModel(factory = DownloadViewModel.Factory(downloadManager))
    // 书签
    val bookmarkVm: BookmarkViewModel = viewModel(factory = BookmarkViewModel.Factory(database.bookmarkDao()))
    // Collected here so bookmark changes recompose this screen.
    val bookmarks by bookmarkVm.bookmarks.collectAsState()


    // Collecting each account flow here makes MainScreen recompose whenever any active account
    // changes.
    val quarkAccount  by quarkAccountVm.quarkAccount.collectAsState()
    val ucAccount  by ucAccountVm.ucAccount.collectAsState()
    val xunleiAccount  by xunleiAccountVm.xunleiAccount.collectAsState()
    val baiduAccount  by baiduAccountVm.baiduAccount.collectAsState()
    val c139Account by c139AccountVm.c139Account.collectAsState()
    val pan123Account by pan123AccountVm.pan123Account.collectAsState()
    val pan115Account by pan115AccountVm.pan115Account.collectAsState()
    val guangYaAccount by guangYaAccountVm.guangyaAccount.collectAsState()
    val iLanzouAccount by iLanzouAccountVm.ilanzouAccount.collectAsState()
    val lanzouAccount by lanzouAccountVm.lanzouAccount.collectAsState()

    // Switches to the downloads tab once a resolved download has started
    LaunchedEffect(resolveVm.downloadStarted) {
        // Consuming the flag resets downloadStarted. A later download start flips the key again
        // and switches tabs once more.
        if (resolveVm.downloadStarted) {
            selectedTab = MainTab.DOWNLOADS
            resolveVm.consumeDownloadStarted()
        }
    }

    // Login overlays are checked in this order and each returns early, so the first raised flag
    // wins and nothing below it is composed. State held with plain remember below a return, such
    // as the top bar state, is dropped while an overlay is shown and rebuilt when it closes.
    if (showQuarkAddAccount) {
        QuarkLoginScreen(
            viewModel = quarkAccountVm,
            onBack = {
                quarkAccountVm.cancelRequest()
                showQuarkAddAccount = false
            },
            onDismiss = { showQuarkAddAccount = false }
        )
        // Returning skips the navigation host until the overlay's back or dismiss callback clears
        // its flag.
        return
    }
    if (showUcAddAccount) {
        UCLoginScreen(
            viewModel = ucAccountVm,
            onBack = {
                ucAccountVm.cancelRequest()
                showUcAddAccount = false
            },
            onDismiss = { showUcAddAccount = false }
        )
        return
    }
    // The web login is checked before the Xunlei add-account screen. The handoff callbacks clear
    // one flag before setting the other, so only one of them is true at a time.
    if (showXunleiWebLogin) {
        XunleiWebLoginScreen(
            viewModel = xunleiAccountVm,
            onBack = {
                showXunleiWebLogin = false
                showXunleiAddAccount = true
            },
            onDismiss = { showXunleiWebLogin = false }
        )
        return
    }
    if (showXunleiAddAccount) {
        XunleiLoginScreen(
            viewModel = xunleiAccountVm,
            onBack = {
                xunleiAccountVm.cancelRequest()
                showXunleiAddAccount = false
            },
            onDismiss = { showXunleiAddAccount = false },
            { url, token ->
                xunleiCaptchaUrl = url
                xunleiCaptchaToken = token
                showXunleiAddAccount = false
                showXunleiCaptcha = true
            },
            {
                // Switching to web login hides the add-account screen without cancelling its view
                // model request; the back path above does cancel it.
                showXunleiAddAccount = false
                showXunleiWebLogin = true
            }
        )
        return
    }
    if (showBaiduAddAccount) {
        BaiduLoginScreen(
            viewModel = baiduAccountVm,
            onBack = {
                baiduAccountVm.cancelRequest()
                showBaiduAddAccount = false
            },
            onDismiss = { showBaiduAddAccount = false }
        )
        return
    }
    if (showC139AddAccount) {
        C139LoginScreen(
            viewModel = c139AccountVm,
            onBack    = {
                c139AccountVm.cancelRequest()
                showC139AddAccount = false
            },
            onDismiss = { showC139AddAccount = false }
        )
        return
    }
    if (showPan115AddAccount) {
        Pan115LoginScreen(
            viewModel = pan115AccountVm,
            onBack = {
                pan115AccountVm.cancelRequest()
                showPan115AddAccount = false
            },
            onDismiss = { showPan115AddAccount = false }
        )
        return
    }

    // Video-account login overlay
    val plat = videoLoginPlatform
    // The video login takes over the whole screen ahead of the sheet and AppNavHost. Back cancels
    // the login and clears both videoLoginPlatform and returnToVideoSheet, so the sheet does not
    // reopen.
    if (plat != null) {
        // The overlay is composed outside the Box below, so it gets the same content color here.
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
            VideoLoginScreen(
                platform = plat,
                viewModel = videoAccountVm,
                onBack = {
                    videoAccountVm.cancelLogin()
                    returnToVideoSheet = false
                    videoLoginPlatform = null
                }
            )
        }
        return
    }

    // A download is enqueued in the screen scope and the tab switches at once, without waiting for
    // enqueue to finish.
    val videoResolvePage: @Composable () -> Unit = {
        VideoResolveScreen(
            viewModel = videoResolveVm,
            initialUrl = pendingVideoUrl,
            onUrlConsumed = { pendingVideoUrl = null },
            onDownload = { task ->
                scope.launch { downloadManager.enqueue(task) }
                selectedTab = MainTab.DOWNLOADS
            }
        )
    }

    // The sheet is composed next to the main content rather than through an early return, so the
    // tabs stay underneath it.
    videoSheetPlatform?.let { platform ->
        VideoAccountSheet(
            platform = platform,
            existingAccounts = videoAccounts.filter { it.platform == platform.name },
            { accountId -> videoAccountVm.switchAccount(platform, accountId) },
            { accountId, remark -> videoAccountVm.renameAccount(accountId, remark) },
            { accountId -> videoAccountVm.deleteAccount(accountId) },
            {
                // The sheet closes before the login platform is set. On the next recomposition the
                // early return above shows the login screen instead of the sheet.
                videoSheetPlatform = null
                returnToVideoSheet = true
                videoLoginPlatform = platform
            },
            { videoAccountVm.refreshAccounts(platform) },
            onDismiss = { videoSheetPlatform = null }
        )
    }

    // Created after the overlay returns, so the collapse state starts fresh whenever the main
    // content comes back.
    val topAppBarState = rememberTopAppBarState()
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior(topAppBarState)
    val snackbarHostState = rememberGlobalSnackbarHostState()
    // This effect leaves composition whenever an overlay returns early above it. It logs again
    // each time the main content comes back, not only on first launch.
    LaunchedEffect(Unit) {
        Log.d(TAG, "MainScreen started")
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Sets the default content color for everything inside AppNavHost to the theme's
        // onBackground.
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground){

            AppNavHost(
                selectedTab = selectedTab,
                onTabSelected = { selectedTab = it },
                saveableStateHolder = saveableStateHolder,
                scrollBehavior = scrollBehavior,
                snackbarHostState = snackbarHostState,
                onAddAccount = onAddAccount,
                quarkCloudViewModel=quarkCloudVm,
                ucCloudViewModel    =ucCoudVm,
                xunleiCloudViewModel= xunleiCloudVm,
                baiduCloudViewModel =baiduCloudVm,
                c139CloudViewModel = c139CloudVm,
                pan123CloudViewModel =pan123CloudVm,
                pan115CloudViewModel = pan115CloudVm,
                guangYaCloudViewModel = guangYaCloudVm,
                iLanzouCloudViewModel = iLanzouCloudVm,
                lanzouCloudViewModel = lanzouCloudVm,
                driveQuotaViewModel = driveQuotaVm,
                resolveViewModel  = resolveVm,
                downloadViewModel = downloadVm,
                bookmarkViewModel = bookmarkVm,
                videoResolvePage = videoResolvePage,
            )
        }
    }
}
