/*
 * Builds the drive page, which shows one card per cloud drive, a GitHub card and a full-width
 * video-account section, all in a one- or two-column lazy grid. Each drive becomes a DriveSlot
 * that pairs its login and logout callbacks with two remembered flags. One flag opens the drive's
 * file page, and this page then returns early in place of the grid. The other flag opens
 * DriveAccountSheet, whose account list, primary switch, rename and remove actions go through
 * MultiAccountViewModel under the slot key. Capacities are reloaded through DriveQuotaViewModel
 * whenever any drive's primary account id or nickname changes.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.db.BaiduAccountEntity
import com.eldeza.app.data.db.C139AccountEntity
import com.eldeza.app.data.db.GuangYaAccountEntity
import com.eldeza.app.data.db.ILanzouAccountEntity
import com.eldeza.app.data.db.LanzouAccountEntity
import com.eldeza.app.data.db.MultiAccountEntity
import com.eldeza.app.data.db.Pan115AccountEntity
import com.eldeza.app.data.db.Pan123AccountEntity
import com.eldeza.app.data.db.QuarkAccountEntity
import com.eldeza.app.data.db.UCAccountEntity
import com.eldeza.app.data.db.VideoAccountEntity
import com.eldeza.app.data.db.XunleiAccountEntity
import com.eldeza.app.data.network.video.VideoPlatform
import com.eldeza.app.ui.viewmodel.BaiduCloudViewModel
import com.eldeza.app.ui.viewmodel.C139CloudViewModel
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel
import com.eldeza.app.ui.viewmodel.GuangYaCloudViewModel
import com.eldeza.app.ui.viewmodel.ILanzouCloudViewModel
import com.eldeza.app.ui.viewmodel.LanzouCloudViewModel
import com.eldeza.app.ui.viewmodel.MultiAccountViewModel
import com.eldeza.app.ui.viewmodel.Pan123CloudViewModel
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel
import com.eldeza.app.ui.viewmodel.XunleiCloudViewModel
import com.eldeza.app.ui.viewmodel.UCCoudViewModel
import com.eldeza.app.ui.viewmodel.Pan115CloudViewModel
import com.eldeza.app.util.maskAccountText

/**
 * 一个网盘在网盘页上的位置：卡片信息、当前（主）账号、文件页与账号面板的开关、登录/退出入口。
 * [key] 是平台标识，与 [MultiAccountViewModel]、添加账号（onAddAccount）所用的一致。
 */
private class DriveSlot(
    val key: String,
    val name: String,
    val avatarText: String,
    val account: MultiAccountEntity?,
    val onLogin: () -> Unit,
    val onLogout: () -> Unit,
    val showCloud: MutableState<Boolean>,
    val showSheet: MutableState<Boolean>,
) {
    /**
     * Rebuilt on every read from the slot's current account. The description uses the remark, else
     * the masked nickname, else "已登录". A null account gives "未登录，点击登录" and isLoggedIn = false.
     */
    val card: DriveAccount
        get() = DriveAccount(
            id = key,
            name = name,
            description = account?.let { a ->
                a.remark.ifBlank { maskAccountText(a.nickname) }.ifBlank { "已登录" }
            } ?: "未登录，点击登录",
            avatarText = avatarText,
            isLoggedIn = account != null,
        )
}

/**
 * 网盘页：10 个网盘各一张卡片（登录与否都显示，登录后带容量）、GitHub 卡片和视频平台账号。
 *
 * 已登录的卡片点击打开该网盘的文件页，长按打开账号面板（切换主账号、备注、移除、添加、退出）；
 * 未登录的卡片点击进入登录。各网盘的文件页随该网盘的 ViewModel 一起接入（见函数体内的文件页分支），
 * [onQuarkOpenDownloads] 交给夸克文件页使用。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriveScreen(
    scrollBehavior: TopAppBarScrollBehavior,
    quarkAccount: QuarkAccountEntity?,
    ucAccount: UCAccountEntity?,
    xunleiAccount: XunleiAccountEntity?,
    baiduAccount: BaiduAccountEntity?,
    c139Account: C139AccountEntity?,
    pan123Account: Pan123AccountEntity?,
    pan115Account: Pan115AccountEntity?,
    guangYaAccount: GuangYaAccountEntity?,
    ilanzouAccount: ILanzouAccountEntity?,
    lanzouAccount: LanzouAccountEntity?,
    quarkCloudViewModel: QuarkCloudViewModel,
    ucCloudViewModel: UCCoudViewModel,
    baiduCloudViewModel: BaiduCloudViewModel,
    c139CloudViewModel: C139CloudViewModel,
    pan123CloudViewModel: Pan123CloudViewModel,
    pan115CloudViewModel: Pan115CloudViewModel,
    guangyaCloudViewModel: GuangYaCloudViewModel,
    ilanzouCloudViewModel: ILanzouCloudViewModel,
    lanzouCloudViewModel: LanzouCloudViewModel,
    xunleiCloudViewModel: XunleiCloudViewModel,
    driveQuotaViewModel: DriveQuotaViewModel,
    onQuarkLogin: () -> Unit,
    onQuarkLogout: () -> Unit,
    onQuarkOpenDownloads: () -> Unit,
    onUCLogin: () -> Unit,
    onUCLogout: () -> Unit,
    onXunleiLogin: () -> Unit,
    onXunleiLogout: () -> Unit,
    onBaiduLogin: () -> Unit,
    onBaiduLogout: () -> Unit,
    onC139Login: () -> Unit,
    onC139Logout: () -> Unit,
    onPan123Login: () -> Unit,
    onPan123Logout: () -> Unit,
    onPan115Login: () -> Unit,
    onPan115Logout: () -> Unit,
    onGuangYaLogin: () -> Unit,
    onGuangYaLogout: () -> Unit,
    onILanzouLogin: () -> Unit,
    onILanzouLogout: () -> Unit,
    onLanzouLogin: () -> Unit,
    onLanzouLogout: () -> Unit,
    githubHasToken: Boolean,
    onGitHubConfigureToken: () -> Unit,
    onGitHubDownloadIpa: () -> Unit,
    onGitHubClearToken: () -> Unit,
    multiAccountViewModel: MultiAccountViewModel,
    videoLoginState: Map<VideoPlatform, VideoAccountEntity>,
    videoAccounts: List<VideoAccountEntity>,
    onVideoLogin: (VideoPlatform) -> Unit,
    onVideoManage: (VideoPlatform) -> Unit,
    onAddVideoAccount: (String) -> Unit,
    driveGridMode: Boolean,
) {
    // Twenty flags cover ten drives with two flags each. remember keeps the same MutableState
    // objects across recompositions, so the DriveSlot objects rebuilt on every pass still share
    // the open/closed state.
    val flags = remember { List(20) { mutableStateOf(false) } }
    // Slot i takes flags[2i] as showCloud and flags[2i+1] as showSheet. For example, baidu at i =
    // 3 uses flags[6] and flags[7]. Reusing an index would make two drives open together, and an
    // index of 10 or more would run past the list.
    fun slot(i: Int, key: String, name: String, avatar: String, account: MultiAccountEntity?, login: () -> Unit, logout: () -> Unit) =
        DriveSlot(key, name, avatar, account, login, logout, flags[2 * i], flags[2 * i + 1])
    val quark = slot(0, "quark", "夸克网盘", "夸", quarkAccount, onQuarkLogin, onQuarkLogout)
    val uc = slot(1, "uc", "UC网盘", "UC", ucAccount, onUCLogin, onUCLogout)
    val xunlei = slot(2, "xunlei", "迅雷网盘", "迅", xunleiAccount, onXunleiLogin, onXunleiLogout)
    val baidu = slot(3, "baidu", "百度网盘", "百", baiduAccount, onBaiduLogin, onBaiduLogout)
    val c139 = slot(4, "c139", "139网盘", "139", c139Account, onC139Login, onC139Logout)
    val pan123 = slot(5, "pan123", "123云盘", "123", pan123Account, onPan123Login, onPan123Logout)
    val pan115 = slot(6, "pan115", "115网盘", "115", pan115Account, onPan115Login, onPan115Logout)
    val guangya = slot(7, "guangya", "光鸭云盘", "光", guangYaAccount, onGuangYaLogin, onGuangYaLogout)
    val ilanzou = slot(8, "ilanzou", "蓝奏云优享版", "优", ilanzouAccount, onILanzouLogin, onILanzouLogout)
    val lanzou = slot(9, "lanzou", "蓝奏云", "蓝", lanzouAccount, onLanzouLogin, onLanzouLogout)
    // The order of this list matters in two places. It decides which sheet wins if several
    // showSheet flags are set. It also fixes the order of the (id, nickname) pairs in the
    // LaunchedEffect key below, where a logged-out drive contributes null.
    val drives = listOf(quark, uc, xunlei, baidu, c139, pan123, pan115, guangya, ilanzou, lanzou)
    // GitHub is not a DriveSlot, so its sheet keeps its own remembered flag outside the twenty
    // drive flags.
    val showGitHubSheet = remember { mutableStateOf(false) }

    // 登录、退出或切换主账号后重新取容量。
    LaunchedEffect(drives.map { it.account?.run { id to nickname } }) { driveQuotaViewModel.loadAll() }

    // 文件页：各网盘的文件页随该网盘的 ViewModel 接入这里，例如
    //   quark.showCloud.value -> QuarkCloudScreen(quarkCloudViewModel, ...) { quark.showCloud.value = false }
    // 尚未接入文件页的网盘点击后仍停留在卡片页。
    if (quark.showCloud.value) return QuarkCloudScreen(quarkCloudViewModel, scrollBehavior, onQuarkOpenDownloads) { quark.showCloud.value = false }
    // The checks run in this fixed order, with quark first and xunlei last, and the first
    // showCloud that is true replaces the whole page. If two flags were true at once, only the
    // earlier file page would show. Each file page's back callback clears its own flag, which
    // brings the grid back.
    if (uc.showCloud.value) return UCCloudScreen(ucCloudViewModel, scrollBehavior) { uc.showCloud.value = false }
    if (baidu.showCloud.value) return BaiduCloudScreen(baiduCloudViewModel, scrollBehavior) { baidu.showCloud.value = false }
    if (c139.showCloud.value) return C139CloudScreen(c139CloudViewModel, scrollBehavior) { c139.showCloud.value = false }
    if (pan123.showCloud.value) return Pan123CloudScreen(pan123CloudViewModel, scrollBehavior) { pan123.showCloud.value = false }
    if (pan115.showCloud.value) return Pan115CloudScreen(pan115CloudViewModel, scrollBehavior) { pan115.showCloud.value = false }
    if (guangya.showCloud.value) return GuangYaCloudScreen(guangyaCloudViewModel, scrollBehavior) { guangya.showCloud.value = false }
    if (ilanzou.showCloud.value) return ILanzouCloudScreen(ilanzouCloudViewModel, scrollBehavior) { ilanzou.showCloud.value = false }
    if (lanzou.showCloud.value) return LanzouCloudScreen(lanzouCloudViewModel, scrollBehavior) { lanzou.showCloud.value = false }
    if (xunlei.showCloud.value) return XunleiCloudScreen(xunleiCloudViewModel, scrollBehavior) { xunlei.showCloud.value = false }
    // driveGridMode switches between one and two fixed columns. The nestedScroll connection lets
    // grid scrolling collapse or expand the top app bar.
    LazyVerticalGrid(
        columns = GridCells.Fixed(if (driveGridMode) 2 else 1),
        modifier = Modifier.fillMaxSize().nestedScroll(scrollBehavior.nestedScrollConnection),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Item keys are the slot keys, so cards keep their identity across recompositions. The
        // Quark, ILanzou and Lanzou items are called directly. The other drive items return a
        // value that is then invoked with this item scope. Every drive item receives its showCloud
        // and showSheet flags and its login callback, and all except Lanzou also receive
        // driveQuotaViewModel.
        item(key = quark.key) { QuarkAccountItem(quark.card, driveQuotaViewModel, quark.showCloud, quark.onLogin, quark.showSheet) }
        item(key = uc.key) { DriveUcAccountItem(uc.card, driveQuotaViewModel, uc.showCloud, uc.onLogin, uc.showSheet)(this) }
        item(key = xunlei.key) { DriveXunleiAccountItem(xunlei.card, driveQuotaViewModel, xunlei.showCloud, xunlei.onLogin, xunlei.showSheet)(this) }
        item(key = baidu.key) { DriveBaiduAccountItem(baidu.card, driveQuotaViewModel, baidu.showCloud, baidu.onLogin, baidu.showSheet)(this) }
        item(key = c139.key) { DriveC139AccountItem(c139.card, driveQuotaViewModel, c139.showCloud, c139.onLogin, c139.showSheet)(this) }
        item(key = pan123.key) { DrivePan123ItemContent(pan123.card, driveQuotaViewModel, pan123.showCloud, pan123.onLogin, pan123.showSheet)(this) }
        item(key = pan115.key) { DrivePan115ItemContent(pan115.card, driveQuotaViewModel, pan115.showCloud, pan115.onLogin, pan115.showSheet)(this) }
        item(key = guangya.key) { DriveGuangYaItemContent(guangya.card, driveQuotaViewModel, guangya.showCloud, guangya.onLogin, guangya.showSheet)(this) }
        item(key = ilanzou.key) { ILanzouAccountItem(ilanzou.card, driveQuotaViewModel, ilanzou.showCloud, ilanzou.onLogin, ilanzou.showSheet) }
        item(key = lanzou.key) { LanzouAccountItem(lanzou.card, lanzou.showCloud, lanzou.onLogin, lanzou.showSheet) }
        // The GitHub card treats "a token is configured" as logged in. Its browse action is wired
        // to onGitHubDownloadIpa, and its token action to onGitHubConfigureToken.
        item(key = "github") {
            GitHubAccountItem(
                account = DriveAccount(
                    id = "github",
                    name = "GitHub",
                    description = if (githubHasToken) "已配置 Token，点击浏览我的仓库" else "未配置 Token，点击配置",
                    avatarText = "GH",
                    isLoggedIn = githubHasToken,
                ),
                githubHasToken = githubHasToken,
                onGitHubBrowseHome = onGitHubDownloadIpa,
                onGitHubTokenClick = onGitHubConfigureToken,
                showGitHubSheet = showGitHubSheet,
            )
        }
        // maxLineSpan makes the video section fill a whole row, so in two-column mode it spans
        // both columns.
        item(key = "video", span = { GridItemSpan(maxLineSpan) }) {
            VideoAccountsItem(driveGridMode, videoLoginState, videoAccounts, onVideoLogin, onVideoManage)
        }
    }

    // Only the first drive whose showSheet is set gets a sheet. Dismissing the sheet clears that
    // drive's flag. Adding an account passes the drive's key string to onAddVideoAccount.
    drives.firstOrNull { it.showSheet.value }?.let { drive ->
        DriveAccountSheet(
            drive = drive,
            multiAccountViewModel = multiAccountViewModel,
            onAddAccount = { onAddVideoAccount(drive.key) },
            onDismiss = { drive.showSheet.value = false },
        )
    }
    // Drawn after the grid, so it shows on top of the cards while its flag is set.
    if (showGitHubSheet.value) {
        GitHubTokenSheet(
            onConfigure = onGitHubConfigureToken,
            onClear = onGitHubClearToken,
            onDismiss = { showGitHubSheet.value = false },
        )
    }
}

/** 一个网盘的账号面板：全部账号（主账号在用），可切换主账号、改备注、移除，或添加新账号、退出当前账号。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DriveAccountSheet(
    drive: DriveSlot,
    multiAccountViewModel: MultiAccountViewModel,
    onAddAccount: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Accounts are fetched and updated under the same key that setPrimary, rename and remove use
    // below. The list therefore redraws as soon as the view model publishes a change.
    val accounts by multiAccountViewModel.accountsOf(drive.key).collectAsState()
    // These hold which account a dialog targets. Null means no dialog is shown. The dialogs are
    // drawn outside ModalBottomSheet, so they appear on top of the sheet without closing it.
    var renaming by remember { mutableStateOf<MultiAccountEntity?>(null) }
    var removing by remember { mutableStateOf<MultiAccountEntity?>(null) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text("${drive.name}账号", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 8.dp))
            accounts.forEach { account ->
                ListItem(
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    headlineContent = { Text(accountLabel(account)) },
                    supportingContent = { if (account.isPrimary) Text("主账号（当前使用）", color = MaterialTheme.colorScheme.primary) },
                    trailingContent = {
                        Row {
                            // The primary account gets no switch button. Its supporting text marks
                            // it as the one currently in use.
                            if (!account.isPrimary) {
                                TextButton(onClick = { multiAccountViewModel.setPrimary(drive.key, account.id) }) { Text("设为主账号") }
                            }
                            IconButton(onClick = { renaming = account }) { Icon(Icons.Outlined.Edit, contentDescription = "备注") }
                            IconButton(onClick = { removing = account }) {
                                Icon(Icons.Outlined.Delete, contentDescription = "移除", tint = MaterialTheme.colorScheme.error)
                            }
                        }
                    },
                )
            }
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The sheet is closed first, then the action runs, so any login screen or logout
                // result is not covered by a sheet that is still open.
                OutlinedButton(onClick = { onDismiss(); onAddAccount() }) { Text("添加账号") }
                TextButton(onClick = { onDismiss(); drive.onLogout() }) { Text("退出当前账号") }
            }
        }
    }
    // Keying remember on account.id starts the field from the remark of whichever account was
    // chosen. Reopening the dialog for the same id keeps the draft. The text is passed to rename
    // exactly as typed, and it is not trimmed.
    renaming?.let { account ->
        var remark by remember(account.id) { mutableStateOf(account.remark) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("账号备注") },
            text = {
                OutlinedTextField(
                    value = remark,
                    onValueChange = { remark = it },
                    singleLine = true,
                    placeholder = { AccountNicknameText(account) },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    multiAccountViewModel.rename(drive.key, account.id, remark)
                    renaming = null
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("取消") } },
        )
    }
    // Confirming calls remove with the slot key and account id, then clears removing. Cancelling,
    // or tapping outside the dialog, only clears removing.
    removing?.let { account ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text("移除账号") },
            text = { Text("移除「${accountLabel(account)}」？该账号保存的登录信息会被删除。") },
            confirmButton = {
                TextButton(onClick = {
                    multiAccountViewModel.remove(drive.key, account.id)
                    removing = null
                }) { Text("移除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { removing = null }) { Text("取消") } },
        )
    }
}

/** 账号显示名：备注优先，其次脱敏后的昵称，都没有时用 id。 */
private fun accountLabel(account: MultiAccountEntity): String =
    account.remark.ifBlank { maskAccountText(account.nickname) }.ifBlank { account.id }

/**
 * Shows the GitHub token sheet with two actions, reconfigure and clear. Each action closes the
 * sheet first and then runs its callback, the same order used in the drive account sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GitHubTokenSheet(onConfigure: () -> Unit, onClear: () -> Unit, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text("GitHub Token", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 8.dp))
            TextButton(onClick = { onDismiss(); onConfigure() }) { Text("重新配置 Token") }
            TextButton(onClick = { onDismiss(); onClear() }) { Text("清除 Token", color = MaterialTheme.colorScheme.error) }
        }
    }
}
