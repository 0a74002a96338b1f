/*
 * Builds the settings screen as one LazyColumn of SettingsSection cards, with the screen holding
 * its own remembered copies of values read once from a SettingsRepository and writing each change
 * to both the repository and the state. Numeric steppers go through a local change() helper, which
 * either applies a value at once or parks it in riskyChange until the user confirms a warning
 * dialog. Backup export and import, update checking and the confirmation dialogs are driven by
 * boolean and nullable states: the dialogs at the end of SettingsScreen show whenever their state
 * is set, and the coroutine helpers below reset the busy flags in finally blocks. Sub-pages are
 * opened through the on*Click callbacks.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.eldeza.app.AppContext
import com.eldeza.app.data.backup.AuthBackupManager
import com.eldeza.app.data.backup.AuthCrypto
import com.eldeza.app.data.network.GitHubMirror
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.data.update.UpdateChecker
import com.eldeza.app.ui.SnackbarController
import com.eldeza.app.ui.components.pickAndSaveDownloadDir
import com.eldeza.app.util.DesktopActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 各平台的下载线程数设置，按分组列出；键与下载任务的平台标识相同。 */
private val threadSections = listOf(
    ThreadPlatformSection(
        "网盘",
        listOf(
            ThreadPlatform("quark", "夸克网盘"), ThreadPlatform("uc", "UC 网盘"), ThreadPlatform("xunlei", "迅雷云盘"),
            ThreadPlatform("baidu", "百度网盘"), ThreadPlatform("c139", "移动云盘"), ThreadPlatform("pan123", "123 云盘"),
            ThreadPlatform("pan115", "115 网盘"), ThreadPlatform("guangya", "光鸭云盘"),
            ThreadPlatform("ilanzou", "蓝奏云优享"), ThreadPlatform("lanzou", "蓝奏云"),
        ),
    ),
    ThreadPlatformSection("其它", listOf(ThreadPlatform("github", "GitHub"))),
)

/** 超过即提醒风险的线程数；百度对并发连接最敏感。 */
private fun recommendedThreads(platform: String): Long = if (platform == "baidu") 8 else 16

/**
 * 设置页：外观、下载（保存目录、同时下载数、各平台线程数、引擎、实验功能）、存储、账号备份、
 * 关闭窗口时的行为、检查更新与关于。各子页由调用方按 on*Click 打开。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    scrollBehavior: TopAppBarScrollBehavior,
    onThemeClick: () -> Unit,
    onAboutClick: () -> Unit,
    onSupportDevClick: () -> Unit,
    onExperimentalClick: () -> Unit,
    onDownloadEngineClick: () -> Unit,
    onStorageClick: () -> Unit,
    backupManager: AuthBackupManager,
    onDownloadApk: (url: String, name: String, fallbackUrl: String?) -> Unit,
) {
    // Each remember keeps one repository and the initial setting values while this screen stays in
    // the composition; the values are read once here, so changes made elsewhere while the screen
    // is open are not picked up.
    val settingsRepo = remember { SettingsRepository() }
    val scope = rememberCoroutineScope()
    val dirUri = remember { mutableStateOf<String?>(settingsRepo.downloadDirUri) }
    val maxConcurrent = remember { mutableStateOf(settingsRepo.maxConcurrentDownloads) }
    // One entry per platform in threadSections, keyed by platform id; every Stepper below looks
    // its platform up from the same list, so getValue always finds the key.
    val threads = remember { mutableStateOf(threadSections.flatMap { it.items }.associate { it.platform to settingsRepo.downloadThreadsFor(it.platform) }) }
    // Holds a change waiting for confirmation; a non-null value shows the warning dialog further
    // down.
    val riskyChange = remember { mutableStateOf<RiskyChange?>(null) }
    val closeBehavior = remember { mutableStateOf(settingsRepo.getCloseBehavior()) }
    val isExporting = remember { mutableStateOf(false) }
    val isImporting = remember { mutableStateOf(false) }
    val showExportDialog = remember { mutableStateOf(false) }
    // Raw backup text kept between the file pick and the password dialog; importEncryptedBackup
    // reads it and then clears it.
    val pendingImportContent = remember { mutableStateOf<String?>(null) }
    val showImportAuthDialog = remember { mutableStateOf(false) }
    val checkingUpdate = remember { mutableStateOf(false) }
    // A non-null release opens the new-version dialog.
    val updateRelease = remember { mutableStateOf<UpdateChecker.Release?>(null) }

    // A value above the recommended maximum is applied only after the user confirms it.
    fun change(setting: String, value: Long, unit: String, recommendedMax: Long, apply: (Long) -> Unit) {
        // With recommendedMax 5, stepping from 5 to 6 stores a RiskyChange and saves nothing yet,
        // while 4 to 5 applies at once because the check is strictly greater.
        if (value > recommendedMax) riskyChange.value = RiskyChange(setting, value, unit, recommendedMax, apply) else apply(value)
    }

    // nestedScroll ties list scrolling to the top app bar's scroll behaviour so the bar can
    // collapse and expand with the list.
    LazyColumn(
        Modifier.fillMaxSize().nestedScroll(scrollBehavior.nestedScrollConnection),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SettingsSection({ Icon(Icons.Outlined.Palette, null) }, "外观", "深色模式、主题色与窗口位置") {
                NavRow("主题", onThemeClick)
            }
        }
        item {
            SettingsSection({ Icon(Icons.Outlined.Download, null) }, "下载", "保存目录、同时下载数与每个平台的线程数") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("保存目录", style = MaterialTheme.typography.bodyLarge)
                        Text(dirUri.value.orEmpty(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The directory picker runs in the screen's coroutine scope and is handed the
                    // dirUri state itself rather than its current value.
                    TextButton(onClick = { scope.launch { pickAndSaveDownloadDir(settingsRepo, dirUri) } }) { Text("更改") }
                }
                // The buttons keep the value within 1..10; each press passes value ± 1 into
                // change().
                Stepper("同时下载任务数", maxConcurrent.value.toLong(), 1..10) { v ->
                    change("同时下载任务数", v, "个", 5) {
                        // Repository and local state are written together so the saved setting and
                        // the displayed number stay in step.
                        settingsRepo.maxConcurrentDownloads = it.toInt()
                        maxConcurrent.value = it.toInt()
                    }
                }
                threadSections.forEach { section ->
                    Text(section.title + "线程数", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
                    // recommendedThreads gives 8 for "baidu" and 16 for every other id, so that
                    // platform already asks for confirmation on 8 to 9, while the others ask only
                    // on 16 to 17.
                    section.items.forEach { p ->
                        Stepper(p.label, threads.value.getValue(p.platform).toLong(), 1..64) { v ->
                            change("${p.label}线程数", v, "线程", recommendedThreads(p.platform)) {
                                settingsRepo.setDownloadThreads(p.platform, it.toInt())
                                // The map is read-only, so a new map with this platform's entry
                                // replaced is assigned; the new reference is what makes Compose
                                // redraw the stepper.
                                threads.value = threads.value + (p.platform to it.toInt())
                            }
                        }
                    }
                }
                NavRow("下载引擎", onDownloadEngineClick)
                NavRow("实验性功能", onExperimentalClick)
                NavRow("本地存储目录", onStorageClick)
            }
        }
        item {
            SettingsSection({ Icon(Icons.Outlined.Backup, null) }, "账号备份", "把各网盘与视频平台的登录信息导出到加密文件，或从文件恢复") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button is disabled while exporting; isExporting turns true in the export
                    // dialog's onConfirm before the coroutine starts, so a second export cannot
                    // begin meanwhile.
                    TextButton(enabled = !isExporting.value, onClick = { showExportDialog.value = true }) {
                        Text(if (isExporting.value) "导出中…" else "导出认证信息")
                    }
                    TextButton(enabled = !isImporting.value, onClick = {
                        scope.launch {
                            // The file dialog runs on Dispatchers.IO, off the UI thread; each pair
                            // is a filter description and its pattern list, and a cancelled pick
                            // yields null and ends the coroutine.
                            val path = withContext(Dispatchers.IO) {
                                DesktopActions.pickFile(listOf("认证备份 (*.yunx, *.json)" to "*.yunx;*.json", "所有文件 (*.*)" to "*.*"))
                            } ?: return@launch
                            // importBackup gets the busy flag plus the pending-content and
                            // password-dialog states; the encrypted path continues in the
                            // PasswordDialog below, which has something to import only while
                            // pendingImportContent is non-null.
                            importBackup(backupManager, path, isImporting, pendingImportContent, showImportAuthDialog)
                        }
                    }) { Text(if (isImporting.value) "导入中…" else "导入认证信息") }
                }
            }
        }
        item {
            SettingsSection({ Icon(Icons.Outlined.PowerSettingsNew, null) }, "关闭窗口时", null) {
                // The first value of each pair is what setCloseBehavior stores and what
                // closeBehavior is compared against; the second is the visible label.
                listOf("tray" to "最小化到托盘", "exit" to "退出程序", "ask" to "每次询问").forEach { (value, label) ->
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            settingsRepo.setCloseBehavior(value)
                            closeBehavior.value = value
                        }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick = null leaves the click to the whole row, so tapping the label
                        // or the button selects the same option.
                        RadioButton(selected = closeBehavior.value == value, onClick = null)
                        Spacer(Modifier.width(8.dp))
                        Text(label)
                    }
                }
            }
        }
        item {
            SettingsSection({ Icon(Icons.Outlined.Info, null) }, "关于", "当前版本 ${UpdateChecker.currentVersion()}") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("检查更新", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    TextButton(enabled = !checkingUpdate.value, onClick = {
                        scope.launch {
                            // checkingUpdate disables the button for the whole check; the finally
                            // block resets it even when the failure branch leaves through
                            // return@launch.
                            checkingUpdate.value = true
                            try {
                                // Any exception from the fetch becomes a snackbar with its message
                                // instead of escaping the coroutine.
                                val release = runCatching { UpdateChecker.fetchLatestRelease(settingsRepo.acceptPrereleaseUpdate) }
                                    .getOrElse { SnackbarController.show("检查更新失败：${it.message}"); return@launch }
                                // compareVersions <= 0 means the latest tag is not newer than the
                                // running version, so an equal or older release, like no release
                                // at all, only shows the up-to-date message.
                                if (release == null || UpdateChecker.compareVersions(release.tagName, UpdateChecker.currentVersion()) <= 0) {
                                    SnackbarController.show("已是最新版本")
                                } else {
                                    updateRelease.value = release
                                }
                            } finally {
                                checkingUpdate.value = false
                            }
                        }
                    }) { Text(if (checkingUpdate.value) "检查中…" else "检查") }
                }
                NavRow("关于云析", onAboutClick)
                NavRow("支持开发者", onSupportDevClick)
            }
        }
    }

    // Confirming runs the stored apply with the stored value; cancelling or dismissing only clears
    // riskyChange, so neither the repository nor the state changes and the stepper keeps its old
    // number.
    riskyChange.value?.let { change ->
        AlertDialog(
            onDismissRequest = { riskyChange.value = null },
            title = { Text("确认修改「${change.setting}」？") },
            text = { Text("${change.value} ${change.unit}超过建议的上限 ${change.recommendedMax} ${change.unit}，可能触发网盘风控或限速。") },
            confirmButton = {
                TextButton(onClick = {
                    change.apply(change.value)
                    riskyChange.value = null
                }) { Text("仍然修改") }
            },
            dismissButton = { TextButton(onClick = { riskyChange.value = null }) { Text("取消") } },
        )
    }

    if (showExportDialog.value) {
        // On confirm the dialog closes and isExporting turns true before exportBackup is launched
        // with the same flag.
        ExportBackupDialog(
            onDismiss = { showExportDialog.value = false },
            onConfirm = { password, onlyLoggedIn ->
                showExportDialog.value = false
                setIsExporting(isExporting, true)
                scope.launch { exportBackup(backupManager, password, onlyLoggedIn, isExporting) }
            },
        )
    }

    if (showImportAuthDialog.value) {
        // Dismissing also drops the pending backup text; confirming only hides the dialog and
        // leaves importEncryptedBackup to clear the content when it finishes.
        PasswordDialog(
            title = "输入备份口令",
            onDismiss = {
                setShowImportAuthDialog(showImportAuthDialog, false)
                setPendingImportContent(pendingImportContent, null)
            },
            onConfirm = { password ->
                setShowImportAuthDialog(showImportAuthDialog, false)
                scope.launch { importEncryptedBackup(backupManager, pendingImportContent, password, isImporting) }
            },
        )
    }

    updateRelease.value?.let { release ->
        val asset = release.assets.firstOrNull()
        // Only the first asset is offered; a release without assets falls back to opening its web
        // page.
        AlertDialog(
            onDismissRequest = { updateRelease.value = null },
            title = { Text("发现新版本 ${release.tagName}") },
            text = { Text(release.body.ifBlank { release.name }) },
            confirmButton = {
                TextButton(onClick = {
                    updateRelease.value = null
                    if (asset != null) {
                        // The download goes through the active GitHub mirror prefix, with the
                        // plain asset URL passed as the fallback address.
                        onDownloadApk(UpdateChecker.mirrorUrl(asset.url, GitHubMirror.activePrefix()), asset.name, asset.url)
                    } else {
                        DesktopActions.openUrl(release.htmlUrl)
                    }
                }) { Text("下载") }
            },
            dismissButton = {
                Row {
                    // A release mandatory for the current version cannot be skipped; otherwise its
                    // tag can be saved under "ignored_version" in miscPrefs.
                    if (!release.isMandatoryFor(UpdateChecker.currentVersion())) {
                        TextButton(onClick = {
                            AppContext.miscPrefs.put("ignored_version", release.tagName)
                            updateRelease.value = null
                        }) { Text("忽略此版本") }
                    }
                    // "稍后" only closes the dialog and stores nothing, so the next check offers the
                    // same release again.
                    TextButton(onClick = { updateRelease.value = null }) { Text("稍后") }
                }
            },
        )
    }
}

/** 口令对话框里确认后，用口令解开待导入的加密备份并恢复。 */
internal suspend fun importEncryptedBackup(
    manager: AuthBackupManager,
    pendingImportContent: MutableState<String?>,
    password: String,
    isImporting: MutableState<Boolean>,
) {
    // Without pending content there is nothing to decrypt, and the function returns before
    // touching isImporting.
    val content = pendingImportContent.value ?: return
    setIsImporting(isImporting, true)
    try {
        // Decryption and restore run on Dispatchers.IO; success reports the returned count of
        // restored platforms, and a wrong password gets its own message apart from other failures.
        runCatching { withContext(Dispatchers.IO) { manager.importEncrypted(content, password) } }
            .onSuccess { count -> SnackbarController.show("已恢复 $count 个平台的认证信息") }
            .onFailure { e ->
                SnackbarController.show(if (e is AuthCrypto.WrongPasswordException) "口令不正确，导入失败" else "导入失败：${e.message}")
            }
    } finally {
        // Cleared after success and failure alike, so another attempt needs the file to be picked
        // again.
        setPendingImportContent(pendingImportContent, null)
        setIsImporting(isImporting, false)
    }
}

/**
 * Each of these four helpers only assigns the given value to the given state.
 */
internal fun setIsExporting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setIsImporting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setPendingImportContent(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setShowImportAuthDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** 设置页的一块卡片：图标、标题、说明与内容。 */
@Composable
fun SettingsSection(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String?,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Icon and title sit in a header row, the subtitle line is left out when it is null, and the
    // caller's content follows in the same Column.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                icon()
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(title, style = MaterialTheme.typography.titleMedium)
                    if (subtitle != null) {
                        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            // A Spacer with top padding gives the 8 dp gap between header and content.
            Spacer(Modifier.padding(top = 8.dp))
            content()
        }
    }
}

/** 存储页的卡片与设置页的卡片相同。 */
@Composable
fun SectionCard(icon: @Composable () -> Unit, title: String, subtitle: String?, content: @Composable ColumnScope.() -> Unit) =
    SettingsSection(icon, title, subtitle, content)

/**
 * A full-width row with a trailing arrow; the whole row, not only the text, triggers onClick.
 */
@Composable
private fun NavRow(title: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null)
    }
}

/**
 * Shows the value between minus and plus buttons; a press only reports value − 1 or value + 1, so
 * the caller must store the new value for the number to move.
 */
@Composable
private fun Stepper(label: String, value: Long, range: IntRange, onChange: (Long) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        // The buttons disable at the ends of range, so with 1..64 and value 1 minus is off, and
        // single steps never leave the range.
        IconButton(enabled = value > range.first, onClick = { onChange(value - 1) }) { Text("－") }
        Text(value.toString(), Modifier.width(32.dp), style = MaterialTheme.typography.bodyLarge)
        IconButton(enabled = value < range.last, onClick = { onChange(value + 1) }) { Text("＋") }
    }
}

/**
 * Collects a password twice plus the only-logged-in choice and passes them to onConfirm.
 */
@Composable
private fun ExportBackupDialog(onDismiss: () -> Unit, onConfirm: (password: String, onlyLoggedIn: Boolean) -> Unit) {
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // Exporting only logged-in platforms is checked by default.
    val onlyLoggedIn = remember { mutableStateOf(true) }
    // A mismatch is flagged only once something is typed into the second field, so no error shows
    // while the first one is filled.
    val mismatch = confirm.value.isNotEmpty() && confirm.value != password.value
    // Export is enabled only for a non-empty password equal to its confirmation: "ab" and "ab"
    // pass, "" and "" or "ab" and "a" do not.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("导出认证信息") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("备份含各平台的登录凭证，导出文件用口令加密；导入时需要同一口令。")
                PasswordField("口令", password)
                PasswordField("再次输入口令", confirm)
                if (mismatch) Text("两次输入的口令不一致", color = MaterialTheme.colorScheme.error)
                // Clicking the row toggles the flag; the checkbox itself has no handler.
                Row(Modifier.clickable { onlyLoggedIn.value = !onlyLoggedIn.value }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = onlyLoggedIn.value, onCheckedChange = null)
                    Text("只导出已登录的平台")
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = password.value.isNotEmpty() && confirm.value == password.value,
                onClick = { onConfirm(password.value, onlyLoggedIn.value) },
            ) { Text("导出") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * The password state lives only while the dialog is shown, so reopening starts empty, and import
 * stays disabled until something is typed.
 */
@Composable
private fun PasswordDialog(title: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    val password = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { PasswordField("口令", password) },
        confirmButton = { TextButton(enabled = password.value.isNotEmpty(), onClick = { onConfirm(password.value) }) { Text("导入") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * Single-line field that masks its input, asks for a password keyboard and writes each edit
 * straight into state.
 */
@Composable
private fun PasswordField(label: String, state: MutableState<String>) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}
