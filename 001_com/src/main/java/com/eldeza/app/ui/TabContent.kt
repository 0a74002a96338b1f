/*
 * Renders the main tab area. It animates between tabs and keeps each tab's saved UI state while
 * that tab is off screen. The constructor gathers every cloud, account and resolve view model, the
 * per-drive login dialog flags, the settings dialog flags, and the read-only account and bookmark
 * states. invoke passes all of them unchanged to a MainScreenTabContent built for the current
 * target tab. Flags held as MutableState can be changed by that content; values held as State are
 * only read. currentTab is passed down as well, so the content can switch tabs itself.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedContent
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
 * 主导航内容区。
 *
 * @param scope 协程作用域。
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
    private val viewModel: QuarkAccountViewModel,
    private val showUCLogin: MutableState<Boolean>,
    private val ucViewModel: UCAccountViewModel,
    private val showXunleiLogin: MutableState<Boolean>,
    private val xunleiViewModel: XunleiAccountViewModel,
    private val showBaiduLogin: MutableState<Boolean>,
    private val baiduViewModel: BaiduAccountViewModel,
    private val showC139Login: MutableState<Boolean>,
    private val c139ViewModel: C139AccountViewModel,
    private val showPan123Login: MutableState<Boolean>,
    private val pan123ViewModel: Pan123AccountViewModel,
    private val showPan115Login: MutableState<Boolean>,
    private val pan115ViewModel: Pan115AccountViewModel,
    private val showGuangYaLogin: MutableState<Boolean>,
    private val guangyaViewModel: GuangYaAccountViewModel,
    private val showILanzouLogin: MutableState<Boolean>,
    private val ilanzouViewModel: ILanzouAccountViewModel,
    private val showLanzouLogin: MutableState<Boolean>,
    private val lanzouViewModel: LanzouAccountViewModel,
    private val scope: CoroutineScope,
    private val githubApi: GitHubApi,
    private val multiAccountViewModel: MultiAccountViewModel,
    private val onAddAccount: (String) -> Unit,
    private val downloadViewModel: DownloadViewModel,
    private val showTheme: MutableState<Boolean>,
    private val showExperimental: MutableState<Boolean>,
    private val showDownloadEngine: MutableState<Boolean>,
    private val showStorage: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>,
    private val showSupport: MutableState<Boolean>,
    private val backupManager: AuthBackupManager,
    private val downloadManager: com.eldeza.app.data.download.DownloadManager,
    private val homeShortcutsEnabled: MutableState<Boolean>,
    private val bookmarks: State<List<BookmarkEntity>>,
    private val videoResolveText: MutableState<String?>,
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
    private val videoLoginState: State<Map<VideoPlatform, VideoAccountEntity>>,
    private val videoAccounts: State<List<VideoAccountEntity>>,
    private val githubHasTokenState: MutableState<Boolean>,
    private val showGitHubTokenDialog: MutableState<Boolean>,
    private val showGitHubClearConfirm: MutableState<Boolean>,
    private val videoLoginNewAccount: MutableState<Boolean>,
    private val videoLoginPlatform: MutableState<VideoPlatform?>,
    private val videoManagePlatform: MutableState<VideoPlatform?>
) {
    /**
     * 渲染主导航内容区。
     */
    @Composable
    operator fun invoke() {
        // Reading currentTab.value during composition subscribes this composable to it. Assigning
        // a new MainTab anywhere therefore recomposes here and starts the tab transition.
        val tab = currentTab.value
        // The slide direction comes from enum ordinals. Going from ordinal 0 to 2 gives 2 > 0,
        // which is true, so the forward transition plays. Going back from 2 to 0 gives false.
        // Reordering MainTab entries therefore changes which switches count as forward. The
        // SaveableStateProvider is keyed by the tab, so remembered state inside each tab survives
        // switching away and back. The arguments are positional, and many share the type
        // MutableState<Boolean>. For example, showAbout and showSupport come before
        // showExperimental here, but after it in the constructor. A swapped pair still compiles,
        // so match this list against MainScreenTabContent's own parameter order. The trailing ()
        // invokes the built object at once.
        AnimatedContent(
            targetState = tab,
            transitionSpec = { Motion.tabSwitch(targetState.ordinal > initialState.ordinal) },
            label = "mainTab"
        ) { targetTab ->
            saveableStateHolder.SaveableStateProvider(targetTab) { MainScreenTabContent(targetTab, scrollBehavior, resolveViewModel,
                quarkCloudViewModel, xunleiCloudViewModel, baiduCloudViewModel, c139CloudViewModel,
                ucCloudViewModel, pan123CloudViewModel, pan115CloudViewModel, guangyaCloudViewModel,
                showBookmarks, videoResolveViewModel, ilanzouCloudViewModel, lanzouCloudViewModel,
                driveQuotaViewModel, showQuarkLogin, viewModel, currentTab, showUCLogin, ucViewModel,
                showXunleiLogin, xunleiViewModel, showBaiduLogin, baiduViewModel, showC139Login,
                c139ViewModel, showPan123Login, pan123ViewModel, showPan115Login, pan115ViewModel,
                showGuangYaLogin, guangyaViewModel, showILanzouLogin, ilanzouViewModel,
                showLanzouLogin, lanzouViewModel, scope, githubApi, multiAccountViewModel,
                onAddAccount, downloadViewModel, showTheme, showAbout, showSupport, showExperimental, showDownloadEngine,
                showStorage, backupManager, downloadManager, homeShortcutsEnabled, bookmarks, videoResolveText,
                driveGridMode, quarkAccount, ucAccount, xunleiAccount, baiduAccount, c139Account,
                pan123Account, pan115Account, guangyaAccount, ilanzouAccount, lanzouAccount,
                videoLoginState, videoAccounts, githubHasTokenState, showGitHubTokenDialog,
                showGitHubClearConfirm, videoLoginNewAccount, videoLoginPlatform, videoManagePlatform)() }
        }
    }
}
