/*
 * Renders the page for one main tab. `invoke` branches on the tab it was built with, reads the
 * Compose states that page needs, and passes them with the matching view models to
 * `ResolveScreen`, `DriveScreen`, `DownloadScreen` or `SettingsScreen`. The caller owns every
 * `State`/`MutableState` holder, including the dialog flags, the selected tab and the account
 * snapshots; this code only reads them during composition or writes them from event callbacks. The
 * top-level `@Composable` getters run inside the branch that needs them, and the plain setters run
 * from click lambdas. The GitHub and APK download actions run in the caller's `CoroutineScope`, so
 * the UI callbacks return at once.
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
import com.eldeza.app.data.download.DownloadManager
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
 * 主页标签内容，按当前标签显示对应页面。
 */
internal class MainScreenTabContent(
    private val tab: MainTab,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val resolveViewModel: ResolveViewModel,
    private val quarkCloudViewModel: QuarkCloudViewModel,
    private val xunleiCloudViewModel: XunleiCloudViewModel,
    private val baiduCloudViewModel: BaiduCloudViewModel,
    private val c139CloudViewModel: C139CloudViewModel,
    private val ucCloudViewModel: UCCoudViewModel,
    private val pan123CloudViewModel: Pan123CloudViewModel,
    private val pan115CloudViewModel: Pan115CloudViewModel,
    private val guangyaCloudViewModel: GuangYaCloudViewModel,
    private val showBookmarksState: MutableState<Boolean>,
    private val videoResolveViewModel: VideoResolveViewModel,
    private val ilanzouCloudViewModel: ILanzouCloudViewModel,
    private val lanzouCloudViewModel: LanzouCloudViewModel,
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val showQuarkLoginState: MutableState<Boolean>,
    private val quarkAccountViewModel: QuarkAccountViewModel,
    private val currentTabState: MutableState<MainTab>,
    private val showUCLoginState: MutableState<Boolean>,
    private val ucAccountViewModel: UCAccountViewModel,
    private val showXunleiLoginState: MutableState<Boolean>,
    private val xunleiAccountViewModel: XunleiAccountViewModel,
    private val showBaiduLoginState: MutableState<Boolean>,
    private val baiduAccountViewModel: BaiduAccountViewModel,
    private val showC139LoginState: MutableState<Boolean>,
    private val c139AccountViewModel: C139AccountViewModel,
    private val showPan123LoginState: MutableState<Boolean>,
    private val pan123AccountViewModel: Pan123AccountViewModel,
    private val showPan115LoginState: MutableState<Boolean>,
    private val pan115AccountViewModel: Pan115AccountViewModel,
    private val showGuangYaLoginState: MutableState<Boolean>,
    private val guangyaAccountViewModel: GuangYaAccountViewModel,
    private val showILanzouLoginState: MutableState<Boolean>,
    private val ilanzouAccountViewModel: ILanzouAccountViewModel,
    private val showLanzouLoginState: MutableState<Boolean>,
    private val lanzouAccountViewModel: LanzouAccountViewModel,
    private val scope: CoroutineScope,
    private val githubApi: GitHubApi,
    private val multiAccountViewModel: MultiAccountViewModel,
    private val onAddAccount: (String) -> Unit,
    private val downloadViewModel: DownloadViewModel,
    private val showThemeState: MutableState<Boolean>,
    private val showAboutState: MutableState<Boolean>,
    private val showSupportState: MutableState<Boolean>,
    private val showExperimentalState: MutableState<Boolean>,
    private val showDownloadEngineState: MutableState<Boolean>,
    private val showStorageState: MutableState<Boolean>,
    private val backupManager: AuthBackupManager,
    private val downloadManager: DownloadManager,
    private val homeShortcutsEnabledState: MutableState<Boolean>,
    private val bookmarksState: State<List<BookmarkEntity>>,
    private val videoResolveTextState: MutableState<String?>,
    private val driveGridModeState: MutableState<Boolean>,
    private val quarkAccountState: State<QuarkAccountEntity?>,
    private val ucAccountState: State<UCAccountEntity?>,
    private val xunleiAccountState: State<XunleiAccountEntity?>,
    private val baiduAccountState: State<BaiduAccountEntity?>,
    private val c139AccountState: State<C139AccountEntity?>,
    private val pan123AccountState: State<Pan123AccountEntity?>,
    private val pan115AccountState: State<Pan115AccountEntity?>,
    private val guangyaAccountState: State<GuangYaAccountEntity?>,
    private val ilanzouAccountState: State<ILanzouAccountEntity?>,
    private val lanzouAccountState: State<LanzouAccountEntity?>,
    private val videoLoginStateState: State<Map<VideoPlatform, VideoAccountEntity>>,
    private val videoAccountsState: State<List<VideoAccountEntity>>,
    private val githubHasTokenStateState: MutableState<Boolean>,
    private val showGitHubTokenDialogState: MutableState<Boolean>,
    private val showGitHubClearConfirmState: MutableState<Boolean>,
    private val videoLoginNewAccountState: MutableState<Boolean>,
    private val videoLoginPlatformState: MutableState<VideoPlatform?>,
    private val videoManagePlatformState: MutableState<VideoPlatform?>
) {
    // `tab` is a constructor value, not a state read here, so writing `currentTabState` from a
    // callback does not change what this instance renders. A different page appears only if this
    // class is constructed again with another tab.
    @Composable
    operator fun invoke() {
        // Each branch reads only its own states. While Resolve is composed, for example, the Drive
        // account states are not read, so their changes do not recompose this call. Download reads
        // no state at all.
        when (tab) {
            MainTab.Resolve -> {
                // Both values are read during composition, so toggling shortcuts or changing the
                // bookmark list recomposes this branch with the new values instead of keeping a
                // stale copy.
                val homeShortcutsEnabled = getHomeShortcutsEnabled(homeShortcutsEnabledState)
                val bookmarkList = getBookmarks(bookmarksState)
                // Opening bookmarks only sets the shared flag to true; nothing in this file sets
                // it back to false. For a video link, `videoResolveViewModel.resolve` runs first
                // and the same text is then stored in `videoResolveTextState`, so the view model
                // and the holder both end up with that text.
                ResolveScreen(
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
                    showShortcuts = homeShortcutsEnabled,
                    bookmarks = bookmarkList,
                    onOpenBookmarks = { setShowBookmarks(showBookmarksState, true) },
                    onResolveVideoLink = { text ->
                        videoResolveViewModel.resolve(text)
                        setVideoResolveText(videoResolveTextState, text)
                    }
                )
            }
            // Reads the grid-mode flag, one nullable account snapshot per provider, the video
            // login map and list, and the GitHub token flag before composing `DriveScreen`, so any
            // of these changing recomposes the Drive page.
            MainTab.Drive -> {
                val driveGridMode = getDriveGridMode(driveGridModeState)
                // A null entity is not replaced or filtered; `DriveScreen` receives null for that
                // provider exactly as the state holds it. The same applies to each account read
                // below.
                val quarkAccountEntity = getQuarkAccount(quarkAccountState)
                val ucAccountEntity = getUcAccount(ucAccountState)
                val xunleiAccountEntity = getXunleiAccount(xunleiAccountState)
                val baiduAccountEntity = getBaiduAccount(baiduAccountState)
                val c139AccountEntity = getC139Account(c139AccountState)
                val pan123AccountEntity = getPan123Account(pan123AccountState)
                val pan115AccountEntity = getPan115Account(pan115AccountState)
                val guangyaAccountEntity = getGuangyaAccount(guangyaAccountState)
                val ilanzouAccountEntity = getIlanzouAccount(ilanzouAccountState)
                val lanzouAccountEntity = getLanzouAccount(lanzouAccountState)
                // The map is keyed by `VideoPlatform`. An empty map or an empty list is passed
                // through unchanged.
                val videoLoginMap = getVideoLoginState(videoLoginStateState)
                val videoAccountList = getVideoAccounts(videoAccountsState)
                // Only a Boolean is read here, never the token itself. The flag's holder is a
                // `MutableState`, but this branch does not write it.
                val githubHasToken = getGithubHasToken(githubHasTokenStateState)
                // Every provider login callback only raises that provider's dialog flag to true,
                // while logout calls the account view model directly. Two callbacks launch
                // `suspend` work in `scope`, passing `githubApi`, `resolveViewModel` and
                // `currentTabState`. `onVideoLogin` clears the new-account flag and the cookies
                // for `platform.cookieDomain` before it sets `videoLoginPlatformState`, so the
                // platform is written last. Manage only records the platform, and adding an
                // account forwards the caller's `onAddAccount` unchanged.
                DriveScreen(
                    scrollBehavior = scrollBehavior,
                    quarkAccount = quarkAccountEntity,
                    ucAccount = ucAccountEntity,
                    xunleiAccount = xunleiAccountEntity,
                    baiduAccount = baiduAccountEntity,
                    c139Account = c139AccountEntity,
                    pan123Account = pan123AccountEntity,
                    pan115Account = pan115AccountEntity,
                    guangYaAccount = guangyaAccountEntity,
                    ilanzouAccount = ilanzouAccountEntity,
                    lanzouAccount = lanzouAccountEntity,
                    quarkCloudViewModel = quarkCloudViewModel,
                    ucCloudViewModel = ucCloudViewModel,
                    xunleiCloudViewModel = xunleiCloudViewModel,
                    baiduCloudViewModel = baiduCloudViewModel,
                    c139CloudViewModel = c139CloudViewModel,
                    pan123CloudViewModel = pan123CloudViewModel,
                    pan115CloudViewModel = pan115CloudViewModel,
                    guangyaCloudViewModel = guangyaCloudViewModel,
                    ilanzouCloudViewModel = ilanzouCloudViewModel,
                    lanzouCloudViewModel = lanzouCloudViewModel,
                    driveQuotaViewModel = driveQuotaViewModel,
                    onQuarkLogin = { setShowQuarkLogin(showQuarkLoginState, true) },
                    onQuarkLogout = { quarkAccountViewModel.logout() },
                    onQuarkOpenDownloads = { setCurrentTab(currentTabState, MainTab.Download) },
                    onUCLogin = { setShowUCLogin(showUCLoginState, true) },
                    onUCLogout = { ucAccountViewModel.logout() },
                    onXunleiLogin = { setShowXunleiLogin(showXunleiLoginState, true) },
                    onXunleiLogout = { xunleiAccountViewModel.logout() },
                    onBaiduLogin = { setShowBaiduLogin(showBaiduLoginState, true) },
                    onBaiduLogout = { baiduAccountViewModel.logout() },
                    onC139Login = { setShowC139Login(showC139LoginState, true) },
                    onC139Logout = { c139AccountViewModel.logout() },
                    onPan123Login = { setShowPan123Login(showPan123LoginState, true) },
                    onPan123Logout = { pan123AccountViewModel.logout() },
                    onPan115Login = { setShowPan115Login(showPan115LoginState, true) },
                    onPan115Logout = { pan115AccountViewModel.logout() },
                    onGuangYaLogin = { setShowGuangYaLogin(showGuangYaLoginState, true) },
                    onGuangYaLogout = { guangyaAccountViewModel.logout() },
                    onILanzouLogin = { setShowILanzouLogin(showILanzouLoginState, true) },
                    onILanzouLogout = { ilanzouAccountViewModel.logout() },
                    onLanzouLogin = { setShowLanzouLogin(showLanzouLoginState, true) },
                    onLanzouLogout = { lanzouAccountViewModel.logout() },
                    githubHasToken = githubHasToken,
                    onGitHubConfigureToken = { setShowGitHubTokenDialog(showGitHubTokenDialogState, true) },
                    onGitHubDownloadIpa = { scope.launch { resolveCurrentGitHubUser(githubApi, resolveViewModel, currentTabState) } },
                    onGitHubClearToken = { setShowGitHubClearConfirm(showGitHubClearConfirmState, true) },
                    multiAccountViewModel = multiAccountViewModel,
                    videoLoginState = videoLoginMap,
                    videoAccounts = videoAccountList,
                    onVideoLogin = { platform ->
                        setVideoLoginNewAccount(videoLoginNewAccountState, false)
                        CookieCleaner.clearCookiesForDomains(listOf(platform.cookieDomain))
                        setVideoLoginPlatform(videoLoginPlatformState, platform)
                    },
                    onVideoManage = { platform -> setVideoManagePlatform(videoManagePlatformState, platform) },
                    onAddVideoAccount = onAddAccount,
                    driveGridMode = driveGridMode
                )
            }
            // Needs no local state; the download list comes entirely from `downloadViewModel`.
            MainTab.Download -> DownloadScreen(
                scrollBehavior = scrollBehavior,
                viewModel = downloadViewModel
            )
            // Six click callbacks each set one caller-owned flag to true. `onDownloadApk` launches
            // `enqueueDownload` in `scope` with the URL, name and fallback URL it receives plus
            // `downloadManager` and `currentTabState`, so the click returns before that work
            // finishes.
            MainTab.Settings -> SettingsScreen(
                scrollBehavior = scrollBehavior,
                onThemeClick = { setShowTheme(showThemeState, true) },
                onAboutClick = { setShowAbout(showAboutState, true) },
                onSupportDevClick = { setShowSupport(showSupportState, true) },
                onExperimentalClick = { setShowExperimental(showExperimentalState, true) },
                onDownloadEngineClick = { setShowDownloadEngine(showDownloadEngineState, true) },
                onStorageClick = { setShowStorage(showStorageState, true) },
                backupManager = backupManager,
                onDownloadApk = { url, name, fallbackUrl ->
                    scope.launch { enqueueDownload(downloadManager, url, name, fallbackUrl, currentTabState) }
                }
            )
        }
    }
}

@Composable
private fun getHomeShortcutsEnabled(state: MutableState<Boolean>): Boolean = state.value

/**
 * Returns the current list itself, not a copy made here; an empty list is passed on as is.
 */
@Composable
private fun getBookmarks(state: State<List<BookmarkEntity>>): List<BookmarkEntity> =
    state.value

/**
 * This setter is not composable because it runs from click lambdas outside composition. The write
 * schedules recomposition of whatever reads the flag. In this file it is only called with true.
 */
private fun setShowBookmarks(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Takes a non-null `String` although the holder accepts null, so this path can replace the text
 * but never clear it.
 */
private fun setVideoResolveText(state: MutableState<String?>, value: String) {
    state.value = value
}

/**
 * Read only by the Drive branch; nothing here writes it, so the mode changes only through the
 * caller's holder.
 */
@Composable
private fun getDriveGridMode(state: MutableState<Boolean>): Boolean = state.value

/**
 * The return type stays nullable; callers must handle a missing Quark account themselves.
 */
@Composable
private fun getQuarkAccount(state: State<QuarkAccountEntity?>): QuarkAccountEntity? =
    state.value

/**
 * Called only from `onQuarkLogin`, and always with true.
 */
private fun setShowQuarkLogin(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Used by `onQuarkOpenDownloads` with `MainTab.Download`; it writes the caller's selected tab and
 * does not touch this instance's `tab`.
 */
private fun setCurrentTab(state: MutableState<MainTab>, value: MainTab) {
    state.value = value
}

/**
 * Same nullable pass-through as the other account getters.
 */
@Composable
private fun getUcAccount(state: State<UCAccountEntity?>): UCAccountEntity? =
    state.value

/**
 * Called only with true from the UC login callback.
 */
private fun setShowUCLogin(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Null passes through to `DriveScreen` unchanged.
 */
@Composable
private fun getXunleiAccount(state: State<XunleiAccountEntity?>): XunleiAccountEntity? =
    state.value

/**
 * Called only with true; it never clears the Xunlei dialog flag.
 */
private fun setShowXunleiLogin(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Nullable result, read in composition like the others.
 */
@Composable
private fun getBaiduAccount(state: State<BaiduAccountEntity?>): BaiduAccountEntity? =
    state.value

/**
 * Only raises the Baidu dialog flag; logout goes through `baiduAccountViewModel` instead.
 */
private fun setShowBaiduLogin(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Nullable pass-through for the C139 snapshot.
 */
@Composable
private fun getC139Account(state: State<C139AccountEntity?>): C139AccountEntity? =
    state.value

/**
 * Called only with true from `onC139Login`.
 */
private fun setShowC139Login(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Nullable pass-through for the Pan123 snapshot.
 */
@Composable
private fun getPan123Account(state: State<Pan123AccountEntity?>): Pan123AccountEntity? =
    state.value

/**
 * Called only with true from `onPan123Login`.
 */
private fun setShowPan123Login(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Nullable pass-through for the Pan115 snapshot.
 */
@Composable
private fun getPan115Account(state: State<Pan115AccountEntity?>): Pan115AccountEntity? =
    state.value

/**
 * Called only with true from `onPan115Login`.
 */
private fun setShowPan115Login(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Nullable pass-through for the GuangYa snapshot.
 */
@Composable
private fun getGuangyaAccount(state: State<GuangYaAccountEntity?>): GuangYaAccountEntity? =
    state.value

/**
 * Called only with true from `onGuangYaLogin`.
 */
private fun setShowGuangYaLogin(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Nullable pass-through for the ILanzou snapshot.
 */
@Composable
private fun getIlanzouAccount(state: State<ILanzouAccountEntity?>): ILanzouAccountEntity? =
    state.value

/**
 * Called only with true from `onILanzouLogin`.
 */
private fun setShowILanzouLogin(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Nullable pass-through for the Lanzou snapshot.
 */
@Composable
private fun getLanzouAccount(state: State<LanzouAccountEntity?>): LanzouAccountEntity? =
    state.value

/**
 * Called only with true from `onLanzouLogin`.
 */
private fun setShowLanzouLogin(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Holds at most one entity per `VideoPlatform`, because it is a map keyed by platform. The list
 * read below is separate and not deduplicated here.
 */
@Composable
private fun getVideoLoginState(state: State<Map<VideoPlatform, VideoAccountEntity>>): Map<VideoPlatform, VideoAccountEntity> =
    state.value

/**
 * Returns the holder's current list; no sorting or filtering is done here.
 */
@Composable
private fun getVideoAccounts(state: State<List<VideoAccountEntity>>): List<VideoAccountEntity> =
    state.value

/**
 * Declared with a `MutableState` parameter, but it only reads the value.
 */
@Composable
private fun getGithubHasToken(state: MutableState<Boolean>): Boolean = state.value

/**
 * Called only with true from `onGitHubConfigureToken`; this file never resets it.
 */
private fun setShowGitHubTokenDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Called only with true from `onGitHubClearToken`. It only opens a confirmation flag and does not
 * clear anything itself.
 */
private fun setShowGitHubClearConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Called only with false, and only at the start of `onVideoLogin`, before cookies are cleared and
 * the platform is set.
 */
private fun setVideoLoginNewAccount(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The parameter is non-null, so this path can only select a platform, never reset the holder to
 * null.
 */
private fun setVideoLoginPlatform(state: MutableState<VideoPlatform?>, value: VideoPlatform) {
    state.value = value
}

/**
 * Also non-null only; clearing the managed platform is left to the holder's owner.
 */
private fun setVideoManagePlatform(state: MutableState<VideoPlatform?>, value: VideoPlatform) {
    state.value = value
}

/**
 * Called only with true from the Settings theme callback.
 */
private fun setShowTheme(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Called only with true from the Settings about callback.
 */
private fun setShowAbout(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Called only with true from `onSupportDevClick`.
 */
private fun setShowSupport(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Called only with true from `onExperimentalClick`.
 */
private fun setShowExperimental(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Called only with true from `onDownloadEngineClick`.
 */
private fun setShowDownloadEngine(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Called only with true from `onStorageClick`; like the other Settings flags, it is never lowered
 * in this file.
 */
private fun setShowStorage(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
