/*
 * Builds the main window: a navigation sidebar on the left sets the current tab, and the column
 * beside it shows a top bar above the tab body. When videoResolveText is non-null, a video resolve
 * page is drawn over the tab body and the top bar is hidden. Settings pages, the bookmark list,
 * login and verification pages are emitted after the main layout as animated overlays, and each
 * one is driven by a MutableState<Boolean> that the caller owns. Close handling, the GitHub token
 * dialogs and clipboard link watching come last. Nearly all state arrives through parameters, so
 * the caller decides its lifetime; the token dialog's input fields are the only state remembered
 * here.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import com.eldeza.app.data.backup.AuthBackupManager
import com.eldeza.app.data.db.BaiduAccountEntity
import com.eldeza.app.data.db.BookmarkEntity
import com.eldeza.app.data.db.C139AccountEntity
import com.eldeza.app.data.db.GuangYaAccountEntity
import com.eldeza.app.data.db.ILanzouAccountEntity
import com.eldeza.app.data.db.LanzouAccountEntity
import com.eldeza.app.data.db.Pan115AccountEntity
import com.eldeza.app.data.db.Pan123AccountEntity
import com.eldeza.app.data.db.QuarkAccountEntity
import com.eldeza.app.data.db.UCAccountEntity
import com.eldeza.app.data.db.VideoAccountEntity
import com.eldeza.app.data.db.XunleiAccountEntity
import com.eldeza.app.data.network.GitHubApi
import com.eldeza.app.data.network.GitHubTokenStore
import com.eldeza.app.data.network.video.VideoPlatform
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.ui.clipboard.ClipboardLinkDetector
import com.eldeza.app.ui.clipboard.ClipboardLinkPopup
import com.eldeza.app.ui.components.CloseChoice
import com.eldeza.app.ui.components.CloseConfirmDialog
import com.eldeza.app.ui.components.FadeAlertDialog
import com.eldeza.app.ui.components.OverlayDialogHost
import com.eldeza.app.ui.navigation.MainTab
import com.eldeza.app.ui.screens.BookmarkScreen
import com.eldeza.app.ui.screens.ExperimentalFeaturesScreen
import com.eldeza.app.ui.screens.StorageDirectoryScreen
import com.eldeza.app.ui.screens.ThemeScreen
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
import com.eldeza.app.ui.viewmodel.VideoResolveViewModel
import com.eldeza.app.ui.viewmodel.XunleiAccountViewModel
import com.eldeza.app.ui.viewmodel.XunleiCloudViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes every view model, account state and visibility flag as a parameter and only wires them to
 * child composables. Overlays and dialogs are siblings emitted after the main Box, so they come
 * later in emission order than the sidebar and tab body. A flag set to true shows its page and a
 * flag set to false hides it, and several children write these flags back.
 */
@Composable
internal fun MainScreenContent(
    settings: SettingsRepository,
    scope: kotlinx.coroutines.CoroutineScope,
    minimizeToTray: () -> Unit,
    onExitApplication: () -> Unit,
    currentTab: MutableState<MainTab>,
    resolveViewModel: ResolveViewModel,
    showBookmarks: MutableState<Boolean>,
    driveGridMode: MutableState<Boolean>,
    driveQuotaViewModel: DriveQuotaViewModel,
    saveableStateHolder: SaveableStateHolder,
    scrollBehavior: TopAppBarScrollBehavior,
    quarkCloudViewModel: QuarkCloudViewModel,
    xunleiCloudViewModel: XunleiCloudViewModel,
    baiduCloudViewModel: BaiduCloudViewModel,
    c139CloudViewModel: C139CloudViewModel,
    ucCloudViewModel: com.eldeza.app.ui.viewmodel.UCCoudViewModel,
    pan123CloudViewModel: com.eldeza.app.ui.viewmodel.Pan123CloudViewModel,
    pan115CloudViewModel: com.eldeza.app.ui.viewmodel.Pan115CloudViewModel,
    guangyaCloudViewModel: GuangYaCloudViewModel,
    videoResolveViewModel: VideoResolveViewModel,
    ilanzouCloudViewModel: ILanzouCloudViewModel,
    lanzouCloudViewModel: LanzouCloudViewModel,
    showQuarkLogin: MutableState<Boolean>,
    viewModel: QuarkAccountViewModel,
    showUCLogin: MutableState<Boolean>,
    ucViewModel: com.eldeza.app.ui.viewmodel.UCAccountViewModel,
    showXunleiLogin: MutableState<Boolean>,
    xunleiViewModel: XunleiAccountViewModel,
    showBaiduLogin: MutableState<Boolean>,
    baiduViewModel: BaiduAccountViewModel,
    showC139Login: MutableState<Boolean>,
    c139ViewModel: C139AccountViewModel,
    showPan123Login: MutableState<Boolean>,
    pan123ViewModel: com.eldeza.app.ui.viewmodel.Pan123AccountViewModel,
    showPan115Login: MutableState<Boolean>,
    pan115ViewModel: Pan115AccountViewModel,
    showGuangYaLogin: MutableState<Boolean>,
    guangyaViewModel: GuangYaAccountViewModel,
    showILanzouLogin: MutableState<Boolean>,
    ilanzouViewModel: ILanzouAccountViewModel,
    showLanzouLogin: MutableState<Boolean>,
    lanzouViewModel: LanzouAccountViewModel,
    githubApi: GitHubApi,
    multiAccountViewModel: MultiAccountViewModel,
    onAddAccount: (drive: String) -> Unit,
    downloadViewModel: DownloadViewModel,
    showTheme: MutableState<Boolean>,
    showExperimental: MutableState<Boolean>,
    showDownloadEngine: MutableState<Boolean>,
    showStorage: MutableState<Boolean>,
    showAbout: MutableState<Boolean>,
    showSupport: MutableState<Boolean>,
    backupManager: AuthBackupManager,
    downloadManager: com.eldeza.app.data.download.DownloadManager,
    homeShortcutsEnabled: MutableState<Boolean>,
    bookmarks: State<List<BookmarkEntity>>,
    videoResolveText: MutableState<String?>,
    quarkAccount: State<QuarkAccountEntity?>,
    ucAccount: State<UCAccountEntity?>,
    xunleiAccount: State<XunleiAccountEntity?>,
    baiduAccount: State<BaiduAccountEntity?>,
    c139Account: State<C139AccountEntity?>,
    pan123Account: State<Pan123AccountEntity?>,
    pan115Account: State<Pan115AccountEntity?>,
    guangyaAccount: State<GuangYaAccountEntity?>,
    ilanzouAccount: State<ILanzouAccountEntity?>,
    lanzouAccount: State<LanzouAccountEntity?>,
    videoLoginState: State<Map<VideoPlatform, VideoAccountEntity>>,
    videoAccounts: State<List<VideoAccountEntity>>,
    githubHasTokenState: MutableState<Boolean>,
    showGitHubTokenDialog: MutableState<Boolean>,
    showGitHubClearConfirm: MutableState<Boolean>,
    videoLoginNewAccount: MutableState<Boolean>,
    videoLoginPlatform: MutableState<VideoPlatform?>,
    videoManagePlatform: MutableState<VideoPlatform?>,
    videoResolvePage: @Composable () -> Unit,
    bookmarkViewModel: BookmarkViewModel,
    showXunleiVerify: MutableState<Boolean>,
    xunleiVerifyUrl: MutableState<String>,
    xunleiVerifyDeviceId: MutableState<String>,
    showCloseDialog: MutableState<Boolean>,
    closeDialogHasDownloads: MutableState<Boolean>,
) {
    // TopBarContent(...) returns something callable that is invoked right away. Wrapping it in a
    // composable lambda lets the column call it conditionally without repeating the arguments.
    val topBarContent = @Composable { TopBarContent(currentTab, showBookmarks, driveGridMode, driveQuotaViewModel)() }
    // Bundles the very long TabContent argument list into one lambda so the layout below stays
    // readable. TabContent(...) yields a callable that is invoked at once, and the lambda is
    // rebuilt on each recomposition of this function.
    val tabContent = @Composable {
        TabContent(
            currentTab = currentTab, saveableStateHolder = saveableStateHolder, scrollBehavior = scrollBehavior,
            resolveViewModel = resolveViewModel, quarkCloudViewModel = quarkCloudViewModel, xunleiCloudViewModel = xunleiCloudViewModel,
            baiduCloudViewModel = baiduCloudViewModel, c139CloudViewModel = c139CloudViewModel, ucCloudViewModel = ucCloudViewModel,
            pan123CloudViewModel = pan123CloudViewModel, pan115CloudViewModel = pan115CloudViewModel,
            guangyaCloudViewModel = guangyaCloudViewModel, showBookmarks = showBookmarks, videoResolveViewModel = videoResolveViewModel,
            ilanzouCloudViewModel = ilanzouCloudViewModel, lanzouCloudViewModel = lanzouCloudViewModel,
            driveQuotaViewModel = driveQuotaViewModel,
            showQuarkLogin = showQuarkLogin, viewModel = viewModel, showUCLogin = showUCLogin, ucViewModel = ucViewModel,
            showXunleiLogin = showXunleiLogin, xunleiViewModel = xunleiViewModel, showBaiduLogin = showBaiduLogin, baiduViewModel = baiduViewModel,
            showC139Login = showC139Login, c139ViewModel = c139ViewModel, showPan123Login = showPan123Login, pan123ViewModel = pan123ViewModel,
            showPan115Login = showPan115Login, pan115ViewModel = pan115ViewModel, showGuangYaLogin = showGuangYaLogin,
            guangyaViewModel = guangyaViewModel, showILanzouLogin = showILanzouLogin, ilanzouViewModel = ilanzouViewModel,
            showLanzouLogin = showLanzouLogin, lanzouViewModel = lanzouViewModel, githubApi = githubApi, scope = scope,
            multiAccountViewModel = multiAccountViewModel, onAddAccount = onAddAccount,
            downloadViewModel = downloadViewModel, showTheme = showTheme,
            showExperimental = showExperimental,
            showDownloadEngine = showDownloadEngine,
            showStorage = showStorage,
            showAbout = showAbout,
            showSupport = showSupport,
            backupManager = backupManager,
            downloadManager = downloadManager,
            homeShortcutsEnabled = homeShortcutsEnabled, bookmarks = bookmarks,
            videoResolveText = videoResolveText, driveGridMode = driveGridMode, quarkAccount = quarkAccount, ucAccount = ucAccount,
            xunleiAccount = xunleiAccount, baiduAccount = baiduAccount, c139Account = c139Account, pan123Account = pan123Account,
            pan115Account = pan115Account, guangyaAccount = guangyaAccount, ilanzouAccount = ilanzouAccount, lanzouAccount = lanzouAccount,
            videoLoginState = videoLoginState, videoAccounts = videoAccounts, githubHasTokenState = githubHasTokenState,
            showGitHubTokenDialog = showGitHubTokenDialog, showGitHubClearConfirm = showGitHubClearConfirm,
            videoLoginNewAccount = videoLoginNewAccount, videoLoginPlatform = videoLoginPlatform, videoManagePlatform = videoManagePlatform,
        )()
    }

    // The root Box fills the window and paints the theme background, so the sidebar and the
    // content column sit on the same surface color.
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(modifier = Modifier.fillMaxSize()) {
            // Choosing any tab also sets videoResolveText to null. That closes an open video
            // resolve page and brings the top bar back, so a tab switch never leaves the video
            // page covering the new tab.
            CleanNavigationSidebar(
                tab = currentTab.value,
                onSelect = { tab ->
                    currentTab.value = tab
                    videoResolveText.value = null
                },
            )
            // weight(1f) gives the column all the width left over after the sidebar.
            Column(
                modifier = Modifier.weight(1f).fillMaxSize(),
                verticalArrangement = Arrangement.Top,
            ) {
                // The top bar only shows while no video resolve text is set, so the video page
                // gets the full column height.
                if (videoResolveText.value == null) topBarContent()
                // weight(1f) gives the body all the height left under the top bar, or the whole
                // column when the bar is hidden.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // The tab body stays composed even while the video page covers it, so its
                    // remembered state survives while the page is open.
                    tabContent()
                    // Inside the Box, the video page is emitted after the tab body and so draws on
                    // top of it. Clearing videoResolveText removes the page and uncovers the same
                    // tab.
                    if (videoResolveText.value != null) {
                        videoResolvePage()
                    }
                }
            }
        }
    }

    // The full-screen overlays share one animation: they fade in while scaling from 96% to full
    // size over 220 ms, and fade out while shrinking back to 96% over 160 ms.
    AnimatedVisibility(
        visible = showTheme.value,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 0.96f),
        exit = fadeOut(tween(160)) + scaleOut(tween(160), targetScale = 0.96f),
    ) {
        // Both the back gesture and the screen's own back button clear the same flag, so either
        // path closes the theme page.
        BackHandler { showTheme.value = false }
        ThemeScreen(onBack = { showTheme.value = false })
    }

    AnimatedVisibility(
        visible = showExperimental.value,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 0.96f),
        exit = fadeOut(tween(160)) + scaleOut(tween(160), targetScale = 0.96f),
    ) {
        BackHandler { showExperimental.value = false }
        // Toggling home shortcuts here writes straight into the shared homeShortcutsEnabled state,
        // which is also passed to the tab content, so the home tab reflects the change without a
        // reload.
        ExperimentalFeaturesScreen(
            onBack = { showExperimental.value = false },
            onHomeShortcutsChange = { homeShortcutsEnabled.value = it },
        )
    }

    AnimatedVisibility(
        visible = showBookmarks.value,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 0.96f),
        exit = fadeOut(tween(160)) + scaleOut(tween(160), targetScale = 0.96f),
    ) {
        // onResolve runs in order: switch to the Resolve tab, close the bookmark overlay, then
        // hand the URL and password to resolveViewModel.startResolve. The resolve tab is already
        // selected when the overlay fades away.
        BookmarkScreen(
            bookmarkViewModel = bookmarkViewModel,
            onBack = { showBookmarks.value = false },
            onResolve = { url, pwd ->
                currentTab.value = MainTab.Resolve
                showBookmarks.value = false
                resolveViewModel.startResolve(url, pwd)
            },
        )
    }

    AnimatedVisibility(
        visible = showDownloadEngine.value,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 0.96f),
        exit = fadeOut(tween(160)) + scaleOut(tween(160), targetScale = 0.96f),
    ) {
        BackHandler { showDownloadEngine.value = false }
        // DownloadEngineOverlay is built with the visibility flag and its invoke() is called in
        // scope, so the overlay can close itself by clearing showDownloadEngine.
        with(DownloadEngineOverlay(showDownloadEngine)) { invoke() }
    }
    AnimatedVisibility(
        visible = showStorage.value,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 0.96f),
        exit = fadeOut(tween(160)) + scaleOut(tween(160), targetScale = 0.96f),
    ) {
        BackHandler { showStorage.value = false }
        // The storage directory screen receives onExitApplication as well as onBack, so it can end
        // the application directly instead of only closing the page.
        StorageDirectoryScreen(onBack = { showStorage.value = false }, onExitApplication = onExitApplication)
    }

    // The Xunlei verification page gets the verify URL and device id states along with both the
    // verify flag and the Xunlei login flag, so it can switch between verification and login.
    PageOverlay(visible = showXunleiVerify.value) {
        XunleiVerifyOverlay(showXunleiVerify, showXunleiLogin, xunleiViewModel, xunleiVerifyUrl, xunleiVerifyDeviceId)()
    }

    // Pan123 and GuangYa login contents are returned as callables and invoked, while the ILanzou
    // and Lanzou logins are composables called directly. Each receives its own visibility flag so
    // it can close itself.
    PageOverlay(visible = showPan123Login.value) {
        Pan123LoginContent(pan123ViewModel, showPan123Login)()
    }
    PageOverlay(visible = showGuangYaLogin.value) {
        GuangYaLoginContent(guangyaViewModel, showGuangYaLogin)()
    }
    PageOverlay(visible = showILanzouLogin.value) {
        MainScreenILanzouLogin(ilanzouViewModel, showILanzouLogin)
    }
    PageOverlay(visible = showLanzouLogin.value) {
        MainScreenLanzouLogin(lanzouViewModel, showLanzouLogin)
    }

    // Hosts for overlay dialogs and the engine install prompt are placed after the pages above in
    // emission order.
    OverlayDialogHost()
    EngineInstallPromptHost()

    // Shown when showCloseDialog is true. hasDownloads lets the dialog know whether downloads
    // exist when the user tries to close. Any choice first hides the dialog.
    CloseConfirmDialog(
        visible = showCloseDialog.value,
        hasDownloads = closeDialogHasDownloads.value,
        onChoice = { choice, remember ->
            showCloseDialog.value = false
            // 仅在勾选记住时保存关闭行为
            if (remember && choice != CloseChoice.CANCEL) {
                // Saves only a remembered TRAY or EXIT choice, as "tray" or "exit". The guard
                // above rules out CANCEL, so its "ask" branch is only there to keep the when
                // exhaustive. For example, EXIT with remember unchecked saves nothing and still
                // exits.
                settings.setCloseBehavior(
                    when (choice) {
                        CloseChoice.TRAY -> "tray"
                        CloseChoice.EXIT -> "exit"
                        CloseChoice.CANCEL -> "ask"
                    }
                )
            }
            when (choice) {
                // TRAY launches minimizeToTray in the given scope rather than calling it inline.
                // EXIT calls onExitApplication directly. CANCEL does nothing beyond closing the
                // dialog.
                CloseChoice.TRAY -> scope.launch { minimizeToTray() }
                CloseChoice.EXIT -> onExitApplication()
                CloseChoice.CANCEL -> Unit
            }
        },
    )

    if (showGitHubTokenDialog.value) {
        // The input is prefilled with the stored token, or an empty string when getToken returns
        // null. Because these states live inside the if, they leave composition when the dialog
        // closes, so each opening reads the stored token again and starts with the token hidden
        // and no error.
        val tokenInput = rememberSaveable { mutableStateOf(GitHubTokenStore.getToken() ?: "") }
        val tokenVisible = remember { mutableStateOf(false) }
        val tokenError = remember { mutableStateOf<String?>(null) }
        // visible is fixed to true because the enclosing if already decides whether the dialog
        // exists.
        FadeAlertDialog(
            visible = true,
            onDismissRequest = { showGitHubTokenDialog.value = false },
            title = {
                GitHubTokenDialogTitle()
            },
            text = {
                GitHubTokenDialogText(tokenInput, tokenError, tokenVisible)
            },
            confirmButton = {
                GitHubTokenDialogConfirm(tokenInput, scope, githubApi, githubHasTokenState, showGitHubTokenDialog, tokenError)
            },
            dismissButton = {
                GitHubTokenButton(showGitHubTokenDialog)
            },
        )
    }

    // Confirming the clear runs in ClearGitHubTokenButton, which receives githubHasTokenState and
    // the dialog flag. Dismissing or cancelling only clears showGitHubClearConfirm.
    if (showGitHubClearConfirm.value) {
        FadeAlertDialog(
            visible = true,
            onDismissRequest = { showGitHubClearConfirm.value = false },
            title = {
                GitHubClearConfirmTitle()
            },
            text = {
                GitHubClearConfirmText()
            },
            confirmButton = {
                ClearGitHubTokenButton(
                    githubHasTokenState = githubHasTokenState,
                    showGitHubClearConfirm = showGitHubClearConfirm,
                )
            },
            dismissButton = {
                GitHubClearConfirmButton(showGitHubClearConfirm)
            },
        )
    }

    // The clipboard detector receives the settings repository, and the popup is emitted after all
    // other dialogs in this function.
    ClipboardLinkDetector(settings = settings)
    ClipboardLinkPopup()

    // With Unit as the key, the effect starts once when this composable enters composition and is
    // cancelled when it leaves. watchClipboard gets the resolve view model and the current-tab
    // state, so it can start resolving and change the tab without any other wiring.
    LaunchedEffect(Unit) {
        watchClipboard(resolveViewModel, currentTab)
    }
}
