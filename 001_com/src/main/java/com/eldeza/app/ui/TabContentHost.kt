/*
 * Renders the body of one bottom-navigation tab, choosing Home, Cloud, Videos or More from the tab
 * value and wrapping that screen in a saveable-state scope keyed by the tab. The caller owns the
 * view models, the account and bookmark states and the many MutableState flags passed in. Each
 * screen's callbacks either call straight into a view model, launch work on the supplied coroutine
 * scope, or write one of the caller's flags. Data reaches the screens as plain values read from
 * State parameters or from view-model flows collected with lifecycle awareness during composition.
 * Because the flags belong to the caller, writing one here is how a screen's event leaves this
 * composable.
 */
package com.eldeza.app.ui

import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.platform.LocalContext
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.compose.collectAsStateWithLifecycle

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
import kotlinx.coroutines.launch

/** 底部导航中单个 tab 的内容；每个 tab 以自身为 key 存取可保存的状态。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AnimatedContentScope.TabContentPage(
    saveableStateHolder: SaveableStateHolder,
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
    showBookmarks: MutableState<Boolean>,
    videoResolveViewModel: VideoResolveViewModel,
    ilanzouCloudViewModel: ILanzouCloudViewModel,
    lanzouCloudViewModel: LanzouCloudViewModel,
    driveQuotaViewModel: DriveQuotaViewModel,
    showQuarkLogin: MutableState<Boolean>,
    viewModel: QuarkAccountViewModel,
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
    showExperimental: MutableState<Boolean>,
    showDownloadEngine: MutableState<Boolean>,
    showStorage: MutableState<Boolean>,
    backupManager: AuthBackupManager,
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
    videoLoginPlatform: MutableState<VideoPlatform>,
    videoManagePlatform: MutableState<VideoPlatform>,
) {
// 以 tab 为 key：切走再切回时，该页内 rememberSaveable 的状态会被恢复。
saveableStateHolder.SaveableStateProvider(tab) {
// The context has to be read here, during composition, because LocalContext is a composition
// local; the DataStore write and the Toast below run later inside lambdas and coroutines, where
// they can only use this captured value.
val context = LocalContext.current
// Exactly one screen is composed per call, and the branch is chosen only by the tab parameter, not
// by currentTab, so the caller decides which tab is being drawn.
when (tab) {
                            // On Home, a link handed to onParseVideo goes to
                            // videoResolveViewModel.resolve with only the link, whereas the More
                            // screen's share path below also passes a platform.
                            MainTab.Home -> {
                                // HomeScreen gets no view model; its bookmark button sets the same
                                // showBookmarks flag that the Cloud, Videos and More screens set.
                                HomeScreen(
                                    onOpenBookmarks = { showBookmarks.value = true },
                                    onParseVideo = { link ->
                                        videoResolveViewModel.resolve(link)
                                    },
                                    onAddBookmark = {},
                                    onRemoveBookmark = { _ -> },
                                )
                            }
                                // On the Cloud tab each provider has its own login flag, so a
                                // login callback raises only that provider's flag, and two
                                // providers' flags can be true at the same time.
                                MainTab.Cloud -> {
                                    // enqueueTasks passes the whole batch to
                                    // downloadViewModel.addTasks in one call, and the drive
                                    // argument is quarkCloudViewModel, which pairs with
                                    // onLoginNaver raising showQuarkLogin.
                                    CloudExplorerUnified(
                                        enqueueTasks = { tasks ->
                                            downloadViewModel.addTasks(tasks)
                                        },
                                        onLoginNaver = { showQuarkLogin.value = true },
                                        onLoginUC = { showUCLogin.value = true },
                                        onLoginXunlei = { showXunleiLogin.value = true },
                                        onLoginBaidu = { showBaiduLogin.value = true },
                                        onLogin139 = { showC139Login.value = true },
                                        onLogin123 = { showPan123Login.value = true },
                                        onLoginPan115 = { showPan115Login.value = true },
                                        onLoginGuangYa = { showGuangYaLogin.value = true },
                                        onLoginILanzou = { showILanzouLogin.value = true },
                                        onLoginLanzou = { showLanzouLogin.value = true },
                                        onGoToBookmarks = { showBookmarks.value = true },
                                        onGoHome = {},
                                        drive = quarkCloudViewModel,
                                    )
                                }
                            // The sessions flow is collected inside this branch, so the collection
                            // exists only while the Videos tab is composed and is dropped when
                            // another tab replaces it.
                            MainTab.Videos -> {
                                // sessions is collected with lifecycle awareness, so collection
                                // pauses while the lifecycle is below STARTED. onOpenBookmarks
                                // raises showBookmarks, as the other tabs do.
                                VideosScreen(
                                    items = videoResolveViewModel.sessions.collectAsStateWithLifecycle().value,
                                    onSetQuality = { platform, q -> videoResolveViewModel.setPreferredQuality(platform, q) },
                                    onAddMany = { link -> videoResolveViewModel.resolveMany(link) },
                                    onRemove = { id -> videoResolveViewModel.removeSession(id) },
                                    onResolveSession = { id -> videoResolveViewModel.resolveSession(id) },
                                    onOpenBookmarks = { showBookmarks.value = true },
                                )
                            }
                            // The More screen reads videoResolveViewModel.state and settings the
                            // same way, so those two collections also exist only while this tab is
                            // shown.
                            MainTab.More -> {
                                // Most options only raise a caller-owned flag, but the shortcut
                                // toggle also persists its value, the download actions go to
                                // downloadViewModel, and the GitHub entry branches on whether a
                                // token is held.
                                MoreScreen(
                                    onAddMore = { showBookmarks.value = true },
                                    onPlayInPlayer = { _, _, _ -> },
                                    onUploadToCloud = { _ -> },
                                    onOpenThemeSettings = { showTheme.value = true },
                                    onOpenExperimentalSettings = { showExperimental.value = true },
                                    onOpenDownloadEngine = { showDownloadEngine.value = true },
                                    onOpenStorage = { showStorage.value = true },
                                    backupManager = backupManager,
                                    homeShortcutsEnabled = homeShortcutsEnabled.value,
                                    onToggleHomeShortcuts = { v ->
                                        homeShortcutsEnabled.value = v
                                        scope.launch {
                                            // The in-memory flag is set first and synchronously,
                                            // so the switch shows the new value at once, while the
                                            // DataStore write runs later in scope.launch; nothing
                                            // in this lambda reverts the flag if that write
                                            // throws.
                                            context.authSettingsDataStore.edit {
                                                // DataStore's edit applies this change as one
                                                // transaction and stores v under HOME_SHORTCUTS; v
                                                // is the value captured when the toggle fired, so
                                                // two quick toggles launch two writes, each carrying
                                                // its own value.
                                                it[AuthSettingsKeys.HOME_SHORTCUTS] = v
                                            }
                                        }
                                    },
                                    presetBookmarks = bookmarks.value,
                                    videoResolveText = videoResolveText.value,
                                    onVideoResolveTextChange = { videoResolveText.value = it },
                                    onVideoRemoveSession = { id ->
                                        videoResolveViewModel.removeSession(id)
                                    },
                                    videoResolveState = videoResolveViewModel.state.collectAsStateWithLifecycle().value,
                                    onVideoResolveShare = { raw, platform ->
                                        videoResolveViewModel.resolve(raw, platform)
                                    },
                                    onVideoResolvePlay = {},
                                    onVideoResolveDownload = { _, _, _, em ->
                                        downloadViewModel.addTask(em)
                                    },
                                    onVideoResolveToCloud = { _, _, _, _ -> },
                                    onVideoMultiP = { sessionId, partIndex, em ->
                                        videoResolveViewModel.selectPart(sessionId, partIndex, em)
                                    },
                                    onVideoClearResolveError = { videoResolveViewModel.clearError() },
                                    videoSettings = videoResolveViewModel.settings.collectAsStateWithLifecycle().value,
                                    onOpenResolveSettings = {
                                        currentTab.value = MainTab.More
                                    },
                                    onBack = {},
                                    bookmarks = emptyList(),
                                    hasXunleiAccount = xunleiAccount.value?.enabled == true,
                                    hasBaiduAccount = baiduAccount.value?.enabled == true,
                                    onLoginGitHub = {
                                        if (githubHasTokenState.value) {
                                            // With a token already stored, tapping the GitHub
                                            // entry shows only a short Toast, launched on the
                                            // passed scope, and does not open the token dialog.
                                            scope.launch {
                                                // The message is a fixed string shown with
                                                // LENGTH_SHORT, using the context captured during
                                                // composition.
                                                Toast.makeText(context, "Rate Limit: verificando...", Toast.LENGTH_SHORT).show()
                                            }
                                            // This makes the if branch evaluate to Unit rather
                                            // than to the Job returned by scope.launch, so both
                                            // branches of the if expression have the same type.
                                            Unit
                                        } else {
                                            // Without a token, the tap only raises
                                            // showGitHubTokenDialog, so the whether-a-token-exists
                                            // check happens on every tap, using
                                            // githubHasTokenState as read at that moment.
                                            showGitHubTokenDialog.value = true
                                        }
                                    },
                                    githubHasToken = githubHasTokenState.value,
                                    videoAccounts = videoAccounts.value,
                                    onLogoutVideoAccount = { platformId ->
                                        scope.launch {
                                            // The delete runs inside scope.launch, so the logout
                                            // click returns right away; the platformId given by
                                            // the screen is passed unchanged, and the trailing
                                            // Unit again keeps the lambda's value from being the
                                            // Job.
                                            multiAccountViewModel.deleteAccount(platformId)
                                        }
                                        Unit
                                    },
                                    onAddVideoAccount = { platformId ->
                                        videoLoginPlatform.value = VideoPlatform.fromId(platformId)
                                        videoLoginNewAccount.value = true
                                    },
                                    onLogoutGitHub = {
                                        showGitHubClearConfirm.value = true
                                    },
                                )
                            }
                    }
}
}
