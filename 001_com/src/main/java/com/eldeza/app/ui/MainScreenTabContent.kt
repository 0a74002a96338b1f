/*
 * Picks which of four screens to show for the selected main tab and connects each screen's
 * callbacks to state and view models that the caller passes in. The function keeps no state of its
 * own. It reads the current `.value` of each State or MutableState parameter while composing, so a
 * change to any of them recomposes this function and sends fresh values down. Most callbacks only
 * set a shared MutableState flag or switch the current tab. Logout callbacks call the matching
 * account view model directly, and the GitHub token check starts a coroutine in the supplied
 * scope.
 */
package com.eldeza.app.ui

import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import com.eldeza.app.data.network.video.VideoPlatform
import com.eldeza.app.ui.navigation.MainTab
import com.eldeza.app.ui.screens.DownloadScreen
import com.eldeza.app.ui.screens.DriveScreen
import com.eldeza.app.ui.screens.ResolveScreen
import com.eldeza.app.ui.screens.SettingsScreen
import com.eldeza.app.ui.viewmodel.BaiduAccountViewModel
import com.eldeza.app.ui.viewmodel.BaiduCloudViewModel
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
import com.eldeza.app.util.CookieCleaner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The parameters fall into four groups: cloud view models forwarded to screens, account view
 * models used here only for `logout()`, MutableState flags that callbacks write, and read-only
 * State objects whose current values are forwarded. ResolveScreen receives eight cloud view
 * models, with no ilanzou or lanzou ones. DriveScreen receives all ten. `onAddAccount` is passed
 * to DriveScreen unchanged.
 */
@Composable
internal fun MainScreenTabContent(
    tab: MainTab,
    scrollBehavior: TopAppBarScrollBehavior,
    resolveViewModel: ResolveViewModel,
    quarkCloudViewModel: QuarkCloudViewModel,
    xunleiCloudViewModel: XunleiCloudViewModel,
    baiduCloudViewModel: BaiduCloudViewModel,
    c139CloudViewModel: C139CloudViewModel,
    ucCloudViewModel: UCCoudViewModel,
    pan123CloudViewModel: Pan123CloudViewModel,
    pan115CloudViewModel: Pan115CloudViewModel,
    guangyaCloudViewModel: GuangYaCloudViewModel,
    ilanzouCloudViewModel: ILanzouCloudViewModel,
    lanzouCloudViewModel: LanzouCloudViewModel,
    driveQuotaViewModel: DriveQuotaViewModel,
    downloadViewModel: DownloadViewModel,
    videoResolveViewModel: VideoResolveViewModel,
    quarkAccountViewModel: QuarkAccountViewModel,
    ucAccountViewModel: UCAccountViewModel,
    xunleiAccountViewModel: XunleiAccountViewModel,
    baiduAccountViewModel: BaiduAccountViewModel,
    c139AccountViewModel: C139AccountViewModel,
    pan123AccountViewModel: Pan123AccountViewModel,
    pan115AccountViewModel: Pan115AccountViewModel,
    guangyaAccountViewModel: GuangYaAccountViewModel,
    ilanzouAccountViewModel: ILanzouAccountViewModel,
    lanzouAccountViewModel: LanzouAccountViewModel,
    multiAccountViewModel: MultiAccountViewModel,
    homeShortcutsEnabledState: MutableState<Boolean>,
    driveGridModeState: MutableState<Boolean>,
    currentTabState: MutableState<MainTab>,
    bookmarksState: State<List<BookmarkEntity>>,
    showBookmarksState: MutableState<Boolean>,
    showQuarkLoginState: MutableState<Boolean>,
    showUcLoginState: MutableState<Boolean>,
    showXunleiLoginState: MutableState<Boolean>,
    showBaiduLoginState: MutableState<Boolean>,
    showC139LoginState: MutableState<Boolean>,
    showPan123LoginState: MutableState<Boolean>,
    showPan115LoginState: MutableState<Boolean>,
    showGuangYaLoginState: MutableState<Boolean>,
    showILanzouLoginState: MutableState<Boolean>,
    showLanzouLoginState: MutableState<Boolean>,
    videoResolveTextState: MutableState<String>,
    quarkAccountState: State<QuarkAccountEntity?>,
    ucAccountState: State<UCAccountEntity?>,
    xunleiAccountState: State<XunleiAccountEntity?>,
    baiduAccountState: State<BaiduAccountEntity?>,
    c139AccountState: State<C139AccountEntity?>,
    pan123AccountState: State<Pan123AccountEntity?>,
    pan115AccountState: State<Pan115AccountEntity?>,
    guangyaAccountState: State<GuangYaAccountEntity?>,
    ilanzouAccountState: State<ILanzouAccountEntity?>,
    lanzouAccountState: State<LanzouAccountEntity?>,
    videoLoginState: State<Map<VideoPlatform, VideoAccountEntity?>>,
    videoAccountsState: State<List<VideoAccountEntity>>,
    videoLoginNewAccountState: MutableState<Boolean>,
    videoLoginPlatformState: MutableState<VideoPlatform?>,
    videoManagePlatformState: MutableState<VideoPlatform?>,
    showThemeState: MutableState<Boolean>,
    showExperimentalState: MutableState<Boolean>,
    showDownloadEngineState: MutableState<Boolean>,
    showStorageState: MutableState<Boolean>,
    backupManager: AuthBackupManager,
    githubHasTokenState: MutableState<Boolean>,
    showGitHubTokenDialogState: MutableState<Boolean>,
    showGitHubClearConfirmState: MutableState<Boolean>,
    githubApi: GitHubApi,
    scope: CoroutineScope,
    onAddAccount: (driveKey: String) -> Unit
) {
    // Only one branch is composed at a time. When `tab` changes, the previous screen leaves
    // composition and any `remember`ed state inside it is lost. State kept in the view models or
    // in the MutableState parameters survives.
    when (tab) {
        // `showShortcuts` and `bookmarks` are snapshots of their states, so toggling either
        // recomposes this branch. `onResolveVideoLink` calls `videoResolveViewModel.resolve(link)`
        // first and then stores the same link in `videoResolveTextState`. For a link `"x"`, the
        // view model starts on `"x"` and the text state then holds `"x"`.
        MainTab.Resolve -> ResolveScreen(
            scrollBehavior = scrollBehavior,
            viewModel = resolveViewModel,
            quarkViewModel = quarkCloudViewModel,
            xunleiViewModel = xunleiCloudViewModel,
            baiduViewModel = baiduCloudViewModel,
            c139ViewModel = c139CloudViewModel,
            ucViewModel = ucCloudViewModel,
            pan123ViewModel = pan123CloudViewModel,
            pan115ViewModel = pan115CloudViewModel,
            guangyaViewModel = guangyaCloudViewModel,
            showShortcuts = homeShortcutsEnabledState.value,
            bookmarks = bookmarksState.value,
            onOpenBookmarks = { showBookmarksState.value = true },
            onResolveVideoLink = { link ->
                videoResolveViewModel.resolve(link)
                videoResolveTextState.value = link
            },
        )
        // Each `...State` argument is the current nullable account entity for its drive. Every
        // `onLogin...` lambda only sets its show flag to true, and nothing in this function sets
        // those flags back to false. `onQuarkDownloadTab` writes `MainTab.Download` into
        // `currentTabState`, the same state the GitHub check writes on failure.
        // `onLoginVideoPlatform` first resets `videoLoginNewAccountState` to false and then clears
        // cookies for `platform.cookieDomain`. Only after that does it set
        // `videoLoginPlatformState`, so the domain's cookies are already cleared when the platform
        // state changes.
        MainTab.Drive -> DriveScreen(
            scrollBehavior = scrollBehavior,
            quarkState = quarkAccountState.value,
            ucState = ucAccountState.value,
            xunleiState = xunleiAccountState.value,
            baiduState = baiduAccountState.value,
            c139State = c139AccountState.value,
            pan123State = pan123AccountState.value,
            pan115State = pan115AccountState.value,
            guangyaState = guangyaAccountState.value,
            ilanzouState = ilanzouAccountState.value,
            lanzouState = lanzouAccountState.value,
            quarkViewModel = quarkCloudViewModel,
            ucViewModel = ucCloudViewModel,
            xunleiViewModel = xunleiCloudViewModel,
            baiduViewModel = baiduCloudViewModel,
            c139ViewModel = c139CloudViewModel,
            pan123ViewModel = pan123CloudViewModel,
            pan115ViewModel = pan115CloudViewModel,
            guangyaViewModel = guangyaCloudViewModel,
            ilanzouViewModel = ilanzouCloudViewModel,
            lanzouViewModel = lanzouCloudViewModel,
            driveQuotaViewModel = driveQuotaViewModel,
            onLoginQuark = { showQuarkLoginState.value = true },
            onLogoutQuark = { quarkAccountViewModel.logout() },
            onQuarkDownloadTab = { currentTabState.value = MainTab.Download },
            onLoginUc = { showUcLoginState.value = true },
            onLogoutUc = { ucAccountViewModel.logout() },
            onLoginXunlei = { showXunleiLoginState.value = true },
            onLogoutXunlei = { xunleiAccountViewModel.logout() },
            onLoginBaidu = { showBaiduLoginState.value = true },
            onLogoutBaidu = { baiduAccountViewModel.logout() },
            onLoginC139 = { showC139LoginState.value = true },
            onLogoutC139 = { c139AccountViewModel.logout() },
            onLoginPan123 = { showPan123LoginState.value = true },
            onLogoutPan123 = { pan123AccountViewModel.logout() },
            onLoginPan115 = { showPan115LoginState.value = true },
            onLogoutPan115 = { pan115AccountViewModel.logout() },
            onLoginGuangya = { showGuangYaLoginState.value = true },
            onLogoutGuangya = { guangyaAccountViewModel.logout() },
            onLoginILanzou = { showILanzouLoginState.value = true },
            onLogoutILanzou = { ilanzouAccountViewModel.logout() },
            onLoginLanzou = { showLanzouLoginState.value = true },
            onLogoutLanzou = { lanzouAccountViewModel.logout() },
            githubHasToken = githubHasTokenState.value,
            onConfigureGitHubToken = { showGitHubTokenDialogState.value = true },
            onVerifyGitHubToken = {
                scope.launch {
                    // This runs inside `scope.launch`, which is started once per verify click
                    // rather than tied to composition. Two quick clicks therefore run two separate
                    // checks and can show two snackbars. If the scope is cancelled, no snackbar
                    // appears.
                    val hasToken = resolveViewModel.checkGitHubTokenStatus(githubApi)
                    // The Boolean from `checkGitHubTokenStatus` chooses between two outcomes. True
                    // gives only a success snackbar. False gives a warning and a tab switch.
                    if (hasToken) {
                        // On success the current tab is left unchanged.
                        SnackbarManager.showSuccess("GitHub Token 配置正常")
                    } else {
                        // The warning appears before the tab change below. Both happen in the same
                        // coroutine, with no suspension between them.
                        SnackbarManager.showWarning("未配置 GitHub Token")
                        // Switching the tab is the only navigation in the failure path. It writes
                        // the same `currentTabState` that `onQuarkDownloadTab` uses.
                        currentTabState.value = MainTab.Settings
                    }
                }
            },
            onClearGitHubToken = { showGitHubClearConfirmState.value = true },
            multiAccountViewModel = multiAccountViewModel,
            videoAccountsMap = videoLoginState.value,
            videoAccountsList = videoAccountsState.value,
            onLoginVideoPlatform = { platform ->
                videoLoginNewAccountState.value = false
                CookieCleaner.clearCookiesForDomains(listOf(platform.cookieDomain))
                videoLoginPlatformState.value = platform
            },
            onManageVideoPlatform = { platform ->
                videoManagePlatformState.value = platform
            },
            onAddAccount = onAddAccount,
            gridMode = driveGridModeState.value,
        )

        // Passes its arguments by position, so the parameter order of DownloadScreen must stay
        // scroll behavior first, then view model.
        MainTab.Download -> DownloadScreen(scrollBehavior, downloadViewModel)
        // Each settings callback only sets its show flag to true, just as the drive login
        // callbacks do. `backupManager` is passed through unchanged.
        MainTab.Settings -> SettingsScreen(
            scrollBehavior = scrollBehavior,
            onOpenTheme = { showThemeState.value = true },
            onOpenExperimental = { showExperimentalState.value = true },
            onOpenEngine = { showDownloadEngineState.value = true },
            onOpenStorage = { showStorageState.value = true },
            backupManager = backupManager,
        )
    }
}
