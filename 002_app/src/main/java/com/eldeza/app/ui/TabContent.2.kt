/*
 * Renders the app's main tab area by choosing one screen from the current MainTab inside an
 * animated container, and wires each screen's callbacks to view models and to state holders
 * supplied by the caller. Everything arrives through the constructor, so the class owns no state
 * of its own: tab changes and every dialog or login flag are writes into MutableState objects the
 * caller passes in, and account and bookmark values are read from State objects. Because those
 * values are read during composition, a change to any of them recomposes the visible screen. Each
 * tab's screen is wrapped in a saveable state provider keyed by the tab, so its saved UI state is
 * kept while other tabs are shown.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.graphics.Color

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
import com.eldeza.app.ui.theme.Motion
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

import kotlinx.coroutines.CoroutineScope

/**
 * Main tab content: switches between the main tabs through an `AnimatedContent`, keeping each
 * tab's saveable state in [saveableStateHolder].
 */
internal class TabContent(
    private val currentTab: MutableState<MainTab>,
    private val saveableStateHolder: SaveableStateHolder,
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
    private val showBookmarks: MutableState<Boolean>,
    private val videoResolveViewModel: VideoResolveViewModel,
    private val ilanzouCloudViewModel: ILanzouCloudViewModel,
    private val lanzouCloudViewModel: LanzouCloudViewModel,
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val showQuarkLogin: MutableState<Boolean>,
    private val quarkAccountViewModel: QuarkAccountViewModel,
    private val showUCLogin: MutableState<Boolean>,
    private val ucAccountViewModel: UCAccountViewModel,
    private val showXunleiLogin: MutableState<Boolean>,
    private val xunleiAccountViewModel: XunleiAccountViewModel,
    private val showBaiduLogin: MutableState<Boolean>,
    private val baiduAccountViewModel: BaiduAccountViewModel,
    private val showC139Login: MutableState<Boolean>,
    private val c139AccountViewModel: C139AccountViewModel,
    private val showPan123Login: MutableState<Boolean>,
    private val pan123AccountViewModel: Pan123AccountViewModel,
    private val showPan115Login: MutableState<Boolean>,
    private val pan115AccountViewModel: Pan115AccountViewModel,
    private val showGuangYaLogin: MutableState<Boolean>,
    private val guangYaAccountViewModel: GuangYaAccountViewModel,
    private val showILanzouLogin: MutableState<Boolean>,
    private val iLanzouAccountViewModel: ILanzouAccountViewModel,
    private val showLanzouLogin: MutableState<Boolean>,
    private val lanzouAccountViewModel: LanzouAccountViewModel,
    private val scope: CoroutineScope,
    private val githubApi: GitHubApi,
    private val multiAccountViewModel: MultiAccountViewModel,
    private val onAddAccount: (String) -> Unit,
    private val downloadViewModel: DownloadViewModel,
    private val showTheme: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>,
    private val showSupport: MutableState<Boolean>,
    private val showExperimental: MutableState<Boolean>,
    private val showDownloadEngine: MutableState<Boolean>,
    private val showStorage: MutableState<Boolean>,
    private val backupManager: AuthBackupManager,
    private val downloadManager: DownloadManager,
    private val homeShortcutsEnabled: MutableState<Boolean>,
    private val bookmarks: State<List<BookmarkEntity>>,
    private val videoResolveText: MutableState<String>,
    private val driveGridMode: MutableState<Boolean>,
    private val quarkAccount: State<QuarkAccountEntity?>,
    private val ucAccount: State<UCAccountEntity?>,
    private val xunleiAccount: State<XunleiAccountEntity?>,
    private val baiduAccount: State<BaiduAccountEntity?>,
    private val c139Account: State<C139AccountEntity?>,
    private val pan123Account: State<Pan123AccountEntity?>,
    private val pan115Account: State<Pan115AccountEntity?>,
    private val guangyaAccount: State<GuangYaAccountEntity?>,
    private val ilanzouAccount: State<ILanzouAccountEntity?>,
    private val lanzouAccount: State<LanzouAccountEntity?>,
    private val videoLoginState: State<Map<VideoPlatform, VideoAccountEntity?>>,
    private val videoAccounts: State<List<VideoAccountEntity>>,
    private val githubHasTokenState: MutableState<Boolean>,
    private val showGitHubTokenDialog: MutableState<Boolean>,
    private val showGitHubClearConfirm: MutableState<Boolean>,
    private val videoLoginNewAccount: MutableState<Boolean>,
    private val videoLoginPlatform: MutableState<VideoPlatform?>,
    private val videoManagePlatform: MutableState<VideoPlatform?>,
) {
    // Calling an instance like a function, as tabContent(), composes the tab area. Every screen
    // callback built below captures the constructor's state holders rather than copies of their
    // values, so a tap always writes the live MutableState the caller shares. That also means the
    // caller must keep passing the same holders for the lifetime of this object; a replaced holder
    // on the caller's side would no longer be seen here. The .value reads inside the branches are
    // what tie each screen's recomposition to the matching account, bookmark and flag state.
    @Composable
    operator fun invoke() {
        // Reading currentTab.value during composition subscribes this function to it, so any
        // callback below that writes currentTab makes this run again with a new tab. That new
        // value becomes the AnimatedContent target, which then animates from the tab that was
        // showing to the new one. Writing the same tab again changes nothing, so there is no
        // transition.
        val tab = currentTab.value

        // The transition spec is wrapped in remember so the same lambda object is reused on every
        // recomposition instead of being rebuilt each time. Its direction flag is true only when
        // the target tab's ordinal is greater than the one being left; with hypothetical ordinals
        // HOME = 0 and SETTINGS = 4, moving HOME to SETTINGS passes true and moving back passes
        // false. The slide direction therefore depends on the order the entries are declared in
        // MainTab, and reordering that enum changes which way tabs slide. While the animation
        // runs, both the old and new tab content are composed at the same time.
        AnimatedContent(
            targetState = tab,
            // Slide direction follows the tab order.
            transitionSpec = remember<AnimatedContentTransitionScope<MainTab>.() -> ContentTransform> {
                { Motion.tabSwitch(targetState.ordinal > initialState.ordinal) }
            },
            label = "mainTab",
        ) { targetTab ->
            saveableStateHolder.SaveableStateProvider(targetTab) {
                // The provider is keyed by the MainTab value, so each tab keeps its own bucket of
                // saveable state. When a tab leaves composition its state is saved under its key
                // and restored when that tab is shown again. During a transition the outgoing and
                // incoming tabs use different keys, so their state never mixes. A new MainTab
                // entry needs its own branch here.
                when (targetTab) {
                    // On HOME, most pick and quick-add callbacks first set currentTab to DRIVE and
                    // then start that drive's login on its cloud view model, so the login runs
                    // while the drive screen is becoming visible. The variants: the 139 pair calls
                    // loginCookie, the 123 pair calls loginPass, onOpenLanzou calls refresh, and
                    // onLanzouQuickAdd only raises showLanzouLogin. onPick115Offline runs the same
                    // steps as onPickPan115. Video quick-add only stores the chosen platform in
                    // videoLoginPlatform and does not change tabs. Bookmark actions go directly to
                    // multiAccountViewModel as method references. Account, bookmark and toggle
                    // values are passed as snapshots taken in this composition.
                    MainTab.HOME -> HomeScreen(
                        resolve = resolveViewModel,
                        onPickQuark = {
                            currentTab.value = MainTab.DRIVE
                            quarkCloudViewModel.login()
                        },
                        onPickXunlei = {
                            currentTab.value = MainTab.DRIVE
                            xunleiCloudViewModel.login()
                        },
                        onPickBaidu = {
                            currentTab.value = MainTab.DRIVE
                            baiduCloudViewModel.login()
                        },
                        onPick139 = {
                            currentTab.value = MainTab.DRIVE
                            c139CloudViewModel.loginCookie()
                        },
                        onOpenLocal = { currentTab.value = MainTab.LOCAL },
                        onPickUc = {
                            currentTab.value = MainTab.DRIVE
                            ucCloudViewModel.login()
                        },
                        onPickPan123 = {
                            currentTab.value = MainTab.DRIVE
                            pan123CloudViewModel.loginPass()
                        },
                        onPickPan115 = {
                            currentTab.value = MainTab.DRIVE
                            pan115CloudViewModel.login()
                        },
                        onPickGuangya = {
                            currentTab.value = MainTab.DRIVE
                            guangyaCloudViewModel.login()
                        },
                        onAddBookmark = { showBookmarks.value = true },
                        bookmarks = bookmarks.value,
                        onPinBookmark = multiAccountViewModel::pin,
                        onUnpinBookmark = multiAccountViewModel::unpin,
                        onEditBookmark = multiAccountViewModel::update,
                        onDeleteBookmark = multiAccountViewModel::delete,
                        onVideoResolve = videoResolveViewModel::resolve,
                        onPick115Offline = {
                            currentTab.value = MainTab.DRIVE
                            pan115CloudViewModel.login()
                        },
                        videoResolveText = videoResolveText.value,
                        onOpenILanzou = {
                            currentTab.value = MainTab.DRIVE
                            ilanzouCloudViewModel.login()
                        },
                        onOpenLanzou = {
                            currentTab.value = MainTab.DRIVE
                            lanzouCloudViewModel.refresh()
                        },
                        driveGridMode = driveGridMode.value,
                        quarkAccount = quarkAccount.value,
                        onQuarkQuickAdd = {
                            currentTab.value = MainTab.DRIVE
                            quarkCloudViewModel.login()
                        },
                        pan115Account = pan115Account.value,
                        onPan115QuickAdd = {
                            currentTab.value = MainTab.DRIVE
                            pan115CloudViewModel.login()
                        },
                        ucAccount = ucAccount.value,
                        onUCQuickAdd = {
                            currentTab.value = MainTab.DRIVE
                            ucCloudViewModel.login()
                        },
                        xunleiAccount = xunleiAccount.value,
                        onXunleiQuickAdd = {
                            currentTab.value = MainTab.DRIVE
                            xunleiCloudViewModel.login()
                        },
                        baiduAccount = baiduAccount.value,
                        onBaiduQuickAdd = {
                            currentTab.value = MainTab.DRIVE
                            baiduCloudViewModel.login()
                        },
                        c139Account = c139Account.value,
                        onC139QuickAdd = {
                            currentTab.value = MainTab.DRIVE
                            c139CloudViewModel.loginCookie()
                        },
                        pan123Account = pan123Account.value,
                        onPan123QuickAdd = {
                            currentTab.value = MainTab.DRIVE
                            pan123CloudViewModel.loginPass()
                        },
                        guangyaAccount = guangyaAccount.value,
                        onGuangyaQuickAdd = {
                            currentTab.value = MainTab.DRIVE
                            guangyaCloudViewModel.login()
                        },
                        ilanzouAccount = ilanzouAccount.value,
                        onILanzouQuickAdd = {
                            currentTab.value = MainTab.DRIVE
                            ilanzouCloudViewModel.login()
                        },
                        lanzouAccount = lanzouAccount.value,
                        onLanzouQuickAdd = {
                            currentTab.value = MainTab.DRIVE
                            showLanzouLogin.value = true
                        },
                        videoLoggedIn = videoLoginState.value,
                        onVideoQuickAdd = { p -> videoLoginPlatform.value = p },
                        shortcutsEnabled = homeShortcutsEnabled.value,
                        scrollBehavior = scrollBehavior,
                    )
                    // On DRIVE, each Quick callback raises that drive's login flag and also moves
                    // to SETTINGS, while each AddAccount callback only raises the flag and stays
                    // on DRIVE. Both kinds write the same flag, so whatever reads that flag sees
                    // no difference between them; only the visible tab differs. Account switching
                    // and removal are forwarded as method references to the matching account view
                    // model. The lanzou entries differ: onLanzouQuick raises showLanzouLogin
                    // without changing tabs, and they use switchAccount and delete instead of
                    // switchTo and remove. onBack returns to HOME, and gridMode is the same
                    // driveGridMode value that HOME also receives.
                    MainTab.DRIVE -> DriveScreen(
                        quarkVm = quarkCloudViewModel,
                        xunleiVm = xunleiCloudViewModel,
                        baiduVm = baiduCloudViewModel,
                        c139Vm = c139CloudViewModel,
                        ucVm = ucCloudViewModel,
                        pan123Vm = pan123CloudViewModel,
                        pan115Vm = pan115CloudViewModel,
                        guangyaVm = guangyaCloudViewModel,
                        ilanzouVm = ilanzouCloudViewModel,
                        lanzouVm = lanzouCloudViewModel,
                        driveQuotaVm = driveQuotaViewModel,
                        onQuarkQuick = {
                            showQuarkLogin.value = true
                            currentTab.value = MainTab.SETTINGS
                        },
                        onQuarkAddAccount = { showQuarkLogin.value = true },
                        onQuarkSwitchAccount = quarkAccountViewModel::switchTo,
                        onQuarkRemoveAccount = quarkAccountViewModel::remove,
                        onUCQuick = {
                            showUCLogin.value = true
                            currentTab.value = MainTab.SETTINGS
                        },
                        onUCAddAccount = { showUCLogin.value = true },
                        onUCSwitchAccount = ucAccountViewModel::switchTo,
                        onUCRemoveAccount = ucAccountViewModel::remove,
                        onXunleiQuick = {
                            showXunleiLogin.value = true
                            currentTab.value = MainTab.SETTINGS
                        },
                        onXunleiAddAccount = { showXunleiLogin.value = true },
                        onXunleiSwitchAccount = xunleiAccountViewModel::switchTo,
                        onXunleiRemoveAccount = xunleiAccountViewModel::remove,
                        onBaiduQuick = {
                            showBaiduLogin.value = true
                            currentTab.value = MainTab.SETTINGS
                        },
                        onBaiduAddAccount = { showBaiduLogin.value = true },
                        onBaiduSwitchAccount = baiduAccountViewModel::switchTo,
                        onBaiduRemoveAccount = baiduAccountViewModel::remove,
                        onC139Quick = {
                            showC139Login.value = true
                            currentTab.value = MainTab.SETTINGS
                        },
                        onC139AddAccount = { showC139Login.value = true },
                        onC139SwitchAccount = c139AccountViewModel::switchTo,
                        onC139RemoveAccount = c139AccountViewModel::remove,
                        onPan123Quick = {
                            showPan123Login.value = true
                            currentTab.value = MainTab.SETTINGS
                        },
                        onPan123AddAccount = { showPan123Login.value = true },
                        onPan123SwitchAccount = pan123AccountViewModel::switchTo,
                        onPan123RemoveAccount = pan123AccountViewModel::remove,
                        onPan115Quick = {
                            showPan115Login.value = true
                            currentTab.value = MainTab.SETTINGS
                        },
                        onPan115AddAccount = { showPan115Login.value = true },
                        onPan115SwitchAccount = pan115AccountViewModel::switchTo,
                        onPan115RemoveAccount = pan115AccountViewModel::remove,
                        onGuangyaQuick = {
                            showGuangYaLogin.value = true
                            currentTab.value = MainTab.SETTINGS
                        },
                        onGuangyaAddAccount = { showGuangYaLogin.value = true },
                        onGuangyaSwitchAccount = guangYaAccountViewModel::switchTo,
                        onGuangyaRemoveAccount = guangYaAccountViewModel::remove,
                        onILanzouQuick = {
                            showILanzouLogin.value = true
                            currentTab.value = MainTab.SETTINGS
                        },
                        onILanzouAddAccount = { showILanzouLogin.value = true },
                        onILanzouSwitchAccount = iLanzouAccountViewModel::switchTo,
                        onILanzouRemoveAccount = iLanzouAccountViewModel::remove,
                        onBack = { currentTab.value = MainTab.HOME },
                        gridMode = driveGridMode.value,
                        onLanzouQuick = { showLanzouLogin.value = true },
                        onLanzouSwitchAccount = lanzouAccountViewModel::switchAccount,
                        onLanzouRemoveAccount = lanzouAccountViewModel::delete,
                        scrollBehavior = scrollBehavior,
                    )
                    // VIDEO receives only its view model and the shared scroll behavior. SETTINGS
                    // can also bring the app here, and its resolve callback sets the tab first and
                    // then calls showResolveDialog on this same view model. The scrollBehavior
                    // object is the same instance for every tab, so its scroll state is shared
                    // across screens rather than kept per tab.
                    MainTab.VIDEO -> VideoScreen(
                        vm = videoResolveViewModel,
                        scrollBehavior = scrollBehavior,
                    )
                    // LOCAL gets only the shared scroll behavior; HOME's onOpenLocal is the one
                    // callback here that switches to it.
                    MainTab.LOCAL -> LocalScreen(
                        scrollBehavior = scrollBehavior,
                    )
                    // SETTINGS gets download data and actions straight from downloadViewModel, and
                    // each dialog or sheet is opened by setting its caller-owned flag to true. For
                    // video, onBindVideoAdd and onClearVideoPlatform store the tapped platform,
                    // and onManageVideo stores VideoPlatform.UNKNOWN. voucherCount is the size of
                    // the video account list, so three stored accounts give 3. driveStates is
                    // rebuilt on each recomposition as ten positional DriveState entries. Each
                    // entry holds a label, resolveMaskText of the account, a flag that is true
                    // only for a non-null account, a color, and a lambda that raises that drive's
                    // login flag. Because the arguments are positional, their order must match
                    // what DriveState expects.
                    MainTab.SETTINGS -> SettingsScreen(
                        scope = scope,
                        githubApi = githubApi,
                        multiAccounts = multiAccountViewModel.accounts,
                        onAddAccount = onAddAccount,
                        downloads = downloadViewModel.downloads,
                        downloadStats = downloadViewModel.stats,
                        downloadMaxConcurrent = downloadViewModel.maxConcurrent,
                        onJoinDownload = downloadViewModel::start,
                        onPauseDownload = downloadViewModel::pause,
                        onResumeDownload = downloadViewModel::resume,
                        onRetryDownload = downloadViewModel::retry,
                        onCancelDownload = downloadViewModel::cancel,
                        onRemoveDownload = downloadViewModel::remove,
                        onClearFinished = downloadViewModel::clearFinished,
                        onSetDownloadConcurrent = downloadViewModel::setMaxConcurrent,
                        onOpenTheme = { showTheme.value = true },
                        onOpenAbout = { showAbout.value = true },
                        onOpenSupport = { showSupport.value = true },
                        onOpenExperimental = { showExperimental.value = true },
                        onOpenDownloadEngine = { showDownloadEngine.value = true },
                        onOpenStorage = { showStorage.value = true },
                        githubHasToken = githubHasTokenState.value,
                        onOpenGitHubToken = { showGitHubTokenDialog.value = true },
                        onClearGitHubToken = { showGitHubClearConfirm.value = true },
                        backupManager = backupManager,
                        onTransferDownloads = downloadViewModel::transferTo,
                        onOpenDownloadCenter = downloadManager::showDownloadCenter,
                        videoLoggedIn = videoLoginState.value,
                        onBindVideoAdd = { p -> videoLoginPlatform.value = p },
                        onClearVideoPlatform = { p -> videoManagePlatform.value = p },
                        onBindGuangyaForVideo = {
                            currentTab.value = MainTab.DRIVE
                            guangyaCloudViewModel.login()
                        },
                        voucherCount = videoAccounts.value.size,
                        onResolveVideoFromSettings = {
                            currentTab.value = MainTab.VIDEO
                            videoResolveViewModel.showResolveDialog()
                        },
                        onManageVideo = { videoManagePlatform.value = VideoPlatform.UNKNOWN },
                        driveStates = listOf(
                            DriveState(
                                "夸克网盘",
                                resolveMaskText(quarkAccount.value),
                                quarkAccount.value != null,
                                QuarkBlue,
                                { showQuarkLogin.value = true },
                            ),
                            DriveState(
                                "UC 网盘",
                                resolveMaskText(ucAccount.value),
                                ucAccount.value != null,
                                UCGreen,
                                { showUCLogin.value = true },
                            ),
                            DriveState(
                                "迅雷网盘",
                                resolveMaskText(xunleiAccount.value),
                                xunleiAccount.value != null,
                                XunleiGold,
                                { showXunleiLogin.value = true },
                            ),
                            DriveState(
                                "百度网盘",
                                resolveMaskText(baiduAccount.value),
                                baiduAccount.value != null,
                                BaiduRed,
                                { showBaiduLogin.value = true },
                            ),
                            DriveState(
                                "中国移动云盘",
                                resolveMaskText(c139Account.value),
                                c139Account.value != null,
                                C139Orange,
                                { showC139Login.value = true },
                            ),
                            DriveState(
                                "123网盘",
                                resolveMaskText(pan123Account.value),
                                pan123Account.value != null,
                                Pan123Blue,
                                { showPan123Login.value = true },
                            ),
                            DriveState(
                                "115网盘",
                                resolveMaskText(pan115Account.value),
                                pan115Account.value != null,
                                Pan115Yellow,
                                { showPan115Login.value = true },
                            ),
                            DriveState(
                                "光鸭云盘",
                                resolveMaskText(guangyaAccount.value),
                                guangyaAccount.value != null,
                                GuangYaGreen,
                                { showGuangYaLogin.value = true },
                            ),
                            DriveState(
                                "蓝奏云·网页直链",
                                resolveMaskText(ilanzouAccount.value),
                                ilanzouAccount.value != null,
                                ILanzouBlue,
                                { showILanzouLogin.value = true },
                            ),
                            DriveState(
                                "蓝奏云",
                                resolveMaskText(lanzouAccount.value),
                                lanzouAccount.value != null,
                                Color(0xFF2196F3),
                                { showLanzouLogin.value = true },
                            ),
                        ),
                        videoAccounts = videoAccounts.value,
                    )
                }
            }
        }
    }
}
