/*
 * TabContentBody draws the body of one main tab and holds no state of its own. It wraps the chosen
 * screen in a SaveableStateProvider keyed by the tab. It then uses a when over MainTab to pick
 * ParseScreen, CloudScreen or MineScreen and forwards to that screen only the parameters it takes.
 * Every MutableState, State and view model is handed over by reference from the caller, so a value
 * written by one screen is seen by the caller and by any other screen given the same holder; for
 * example, both CloudScreen and MineScreen receive showQuarkLogin and quarkAccountViewModel.
 * Because it is an extension on AnimatedContentScope, it can only be called where such a scope is
 * the receiver, such as inside an AnimatedContent content lambda.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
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
 * 每个 Tab 的独立状态容器。
 * 通过 SaveableStateHolder 隔离状态，切换 Tab 时状态不会被共享。
 */
@Composable
internal fun AnimatedContentScope.TabContentBody(
    tab: MainTab,
    saveableStateHolder: SaveableStateHolder,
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
    showBookmarks: MutableState<Boolean>,
    videoResolveViewModel: VideoResolveViewModel,
    ilanzouCloudViewModel: ILanzouCloudViewModel,
    lanzouCloudViewModel: LanzouCloudViewModel,
    driveQuotaViewModel: DriveQuotaViewModel,
    showQuarkLogin: MutableState<Boolean>,
    quarkAccountViewModel: QuarkAccountViewModel,
    currentTab: MutableState<MainTab>,
    showUCLogin: MutableState<Boolean>,
    ucViewModel: UCAccountViewModel,
    showXunleiLogin: MutableState<Boolean>,
    xunleiViewModel: XunleiAccountViewModel,
    showBaiduLogin: MutableState<Boolean>,
    baiduViewModel: BaiduAccountViewModel,
    showC139Login: MutableState<Boolean>,
    c139ViewModel: C139AccountViewModel,
    showPan123Login: MutableState<Boolean>,
    pan123ViewModel: Pan123AccountViewModel,
    showPan115Login: MutableState<Boolean>,
    pan115ViewModel: Pan115AccountViewModel,
    showGuangYaLogin: MutableState<Boolean>,
    guangyaViewModel: GuangYaAccountViewModel,
    showILanzouLogin: MutableState<Boolean>,
    ilanzouViewModel: ILanzouAccountViewModel,
    showLanzouLogin: MutableState<Boolean>,
    lanzouViewModel: LanzouAccountViewModel,
    scope: CoroutineScope,
    githubApi: GitHubApi,
    multiAccountViewModel: MultiAccountViewModel,
    onAddAccount: (String) -> Unit,
    downloadViewModel: DownloadViewModel,
    showTheme: MutableState<Boolean>,
    showAbout: MutableState<Boolean>,
    showSupport: MutableState<Boolean>,
    showExperimental: MutableState<Boolean>,
    showDownloadEngine: MutableState<Boolean>,
    showStorage: MutableState<Boolean>,
    backupManager: AuthBackupManager,
    downloadManager: DownloadManager,
    homeShortcutsEnabled: MutableState<Boolean>,
    bookmarks: State<List<BookmarkEntity>>,
    videoResolveText: MutableState<String>,
    driveGridMode: MutableState<Boolean>,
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
    videoManagePlatform: MutableState<VideoPlatform?>
) {
    // Each tab gets its own saved-state slot under the tab value as key. When a tab leaves
    // composition, whatever its screen stored with rememberSaveable is kept under that key, and it
    // is restored when the same tab is composed again. An animated switch can compose the outgoing
    // and incoming tab at the same moment, but they carry different keys, so their saved states
    // never mix. If the key were removed or made constant, the tabs would overwrite each other's
    // saved values.
    saveableStateHolder.SaveableStateProvider(tab) {
        // The when has no else branch, so it must name every MainTab constant. Kotlin requires
        // that of a when over an enum subject, so a newly added tab will not compile until it gets
        // its own branch here. Each branch passes parameters by name, so their order in the
        // signature does not matter when one is added or removed.
        when (tab) {
            // The parse tab receives resolveViewModel together with quarkCloudViewModel; the Quark
            // cloud model is the only cloud view model it gets. It is also the only screen here
            // handed scrollBehavior, which ties its scrolling to the caller's top app bar.
            // showBookmarks is the caller's own MutableState, so toggling it inside ParseScreen
            // changes the same flag the caller reads.
            MainTab.PARSE -> ParseScreen(
                vm = resolveViewModel,
                scrollBehavior = scrollBehavior,
                quarkCloudViewModel = quarkCloudViewModel,
                showBookmarks = showBookmarks,
            )
            // The cloud tab receives one cloud view model per provider, plus the video resolve
            // model and the drive quota model. Quark is the only provider whose login flag and
            // account view model reach this screen. Since the same showQuarkLogin object also goes
            // to MineScreen, setting it to true from either screen raises one shared login request
            // held by the caller.
            MainTab.CLOUD -> CloudScreen(
                quarkVm = quarkCloudViewModel,
                xunleiVm = xunleiCloudViewModel,
                baiduVm = baiduCloudViewModel,
                c139Vm = c139CloudViewModel,
                ucVm = ucCloudViewModel,
                pan123Vm = pan123CloudViewModel,
                pan115Vm = pan115CloudViewModel,
                guangyaVm = guangyaCloudViewModel,
                videoVm = videoResolveViewModel,
                ilanzouVm = ilanzouCloudViewModel,
                lanzouVm = lanzouCloudViewModel,
                quota = driveQuotaViewModel,
                showQuarkLogin = showQuarkLogin,
                quarkAccountVm = quarkAccountViewModel,
            )
            // The mine tab gets nearly all of the remaining parameters: each provider's login flag
            // and account view model, the account State values, and the flags for the settings
            // dialogs. currentTab is passed as a MutableState, so writing to it changes the
            // selected-tab value held by the caller instead of a local copy. Like the other
            // screens, it gets no storage of its own here, so any flag it flips, such as showTheme
            // or driveGridMode, stays in the caller's holder and keeps its value when the user
            // leaves this tab.
            MainTab.MINE -> MineScreen(
                currentTab = currentTab,
                showQuarkLogin = showQuarkLogin,
                quarkViewModel = quarkAccountViewModel,
                showUCLogin = showUCLogin,
                ucViewModel = ucViewModel,
                showXunleiLogin = showXunleiLogin,
                xunleiViewModel = xunleiViewModel,
                showBaiduLogin = showBaiduLogin,
                baiduViewModel = baiduViewModel,
                showC139Login = showC139Login,
                c139ViewModel = c139ViewModel,
                showPan123Login = showPan123Login,
                pan123ViewModel = pan123ViewModel,
                showPan115Login = showPan115Login,
                pan115ViewModel = pan115ViewModel,
                showGuangYaLogin = showGuangYaLogin,
                guangyaViewModel = guangyaViewModel,
                showILanzouLogin = showILanzouLogin,
                ilanzouViewModel = ilanzouViewModel,
                showLanzouLogin = showLanzouLogin,
                lanzouViewModel = lanzouViewModel,
                scope = scope,
                githubApi = githubApi,
                multiAccountViewModel = multiAccountViewModel,
                onAddAccount = onAddAccount,
                downloadViewModel = downloadViewModel,
                showTheme = showTheme,
                showAbout = showAbout,
                showSupport = showSupport,
                showExperimental = showExperimental,
                showDownloadEngine = showDownloadEngine,
                showStorage = showStorage,
                backupManager = backupManager,
                downloadManager = downloadManager,
                homeShortcutsEnabled = homeShortcutsEnabled,
                quarkAccount = quarkAccount,
                ucAccount = ucAccount,
                xunleiAccount = xunleiAccount,
                baiduAccount = baiduAccount,
                c139Account = c139Account,
                pan123Account = pan123Account,
                pan115Account = pan115Account,
                guangyaAccount = guangyaAccount,
                ilanzouAccount = ilanzouAccount,
                lanzouAccount = lanzouAccount,
                videoLoginState = videoLoginState,
                videoAccounts = videoAccounts,
                videoResolveText = videoResolveText,
                driveGridMode = driveGridMode,
                githubHasTokenState = githubHasTokenState,
                showGitHubTokenDialog = showGitHubTokenDialog,
                showGitHubClearConfirm = showGitHubClearConfirm,
                videoLoginNewAccount = videoLoginNewAccount,
                videoLoginPlatform = videoLoginPlatform,
                videoManagePlatform = videoManagePlatform,
            )
        }
    }
}
