/*
 * Lets the user move the download cache and database folders and switch the credential-key
 * protection level. A chosen folder passes through storageSettingsPanelChoose, which ignores it,
 * writes it straight back to settings, reports a problem, or stores a MigrateRequest; a pending
 * request shows a dialog, runMigration runs migrateStorage on the IO dispatcher and saves the new
 * folder only on success, and a restart prompt follows. Each kind has two folders: the configured
 * one, kept in screen state backed by settings, and the one in effect from AppContext. busyState
 * keeps level switches and migrations from overlapping.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldeza.app.AppContext
import com.eldeza.app.data.download.DownloadCacheMaintenance
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.data.security.DbEncryptionLevel
import com.eldeza.app.data.security.DbEncryptionManager
import com.eldeza.app.data.storage.StorageMigrator
import com.eldeza.app.ui.SnackbarController
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 可搬迁的两类存储：下载缓存目录与数据库目录。 */
enum class StorageKind { CACHE, DB }

/**
 * 为 [kind] 选定了目录 [target]：与设置相同则不动；目标不可用时给出 [errorTextState]；目标就是正在使用的目录
 * （之前改过、还没重启）时直接改回设置；否则发起把正在使用的目录搬到 [target] 的请求（[requestState]）。
 */
internal fun storageSettingsPanelChoose(
    configuredCacheDir: File,
    configuredDbDir: File,
    effectiveCacheDir: File,
    effectiveDbDir: File,
    defaultCacheDir: File,
    defaultDbDir: File,
    settingsRepo: SettingsRepository,
    configuredCacheState: MutableState<String>,
    configuredDbState: MutableState<String>,
    errorTextState: MutableState<String?>,
    requestState: MutableState<MigrateRequest?>,
    kind: StorageKind,
    target: File,
) {
    // Pick the configured, in-use and default folder for the requested kind.
    val (configured, effective, default) = when (kind) {
        StorageKind.CACHE -> Triple(configuredCacheDir, effectiveCacheDir, defaultCacheDir)
        StorageKind.DB -> Triple(configuredDbDir, effectiveDbDir, defaultDbDir)
    }
    // Choosing the folder already in settings does nothing, not even clearing an earlier error.
    if (samePath(configured, target)) return
    errorTextState.value = null
    // The target is the folder still in use because the setting was changed earlier without a
    // restart; writing it back undoes that change with no data to move.
    if (samePath(effective, target)) {
        saveStorageDir(settingsRepo, kind, target, default, configuredCacheState, configuredDbState)
        SnackbarController.show("已改回当前使用的目录")
        return
    }
    // Database targets get their own check, cache targets only a writability check; a non-null
    // result is the message shown above the cards.
    val problem = if (kind == StorageKind.DB) StorageMigrator.checkDatabaseTarget(target) else StorageMigrator.checkWritable(target)
    if (problem != null) {
        errorTextState.value = problem
        return
    }
    // The source is the folder in effect, not the configured one: with the cache in use at A,
    // settings pointing to B and C chosen, the request moves A to C.
    requestState.value = MigrateRequest(kind, effective, target)
}

/** 选自定义目录：目录选择框在 IO 线程打开，选定后交给 [onChosen]。 */
internal fun pickCustom(scope: CoroutineScope, kind: StorageKind, onChosen: (StorageKind, File) -> Unit) {
    // The folder dialog runs on IO, off the UI thread; a cancelled dialog yields null and onChosen
    // is not called.
    scope.launch {
        val path = withContext(Dispatchers.IO) { pickStorageDirectory() } ?: return@launch
        onChosen(kind, File(path))
    }
}

/** 搬迁 [request]，成功后把新目录写进设置（重启后生效）。 */
internal suspend fun runMigration(
    request: MigrateRequest,
    settingsRepo: SettingsRepository,
    configuredCacheState: MutableState<String>,
    configuredDbState: MutableState<String>,
): Result<StorageMigrator.Report> =
    withContext(Dispatchers.IO) { migrateStorage(request) }.onSuccess {
        // The target is saved only on success, with the kind's default deciding whether it is
        // stored as no setting; a failed Result is returned untouched.
        val default = if (request.kind == StorageKind.CACHE) AppContext.defaultCacheDir else AppContext.defaultDbDir
        saveStorageDir(settingsRepo, request.kind, request.target, default, configuredCacheState, configuredDbState)
    }

private fun saveStorageDir(
    settingsRepo: SettingsRepository,
    kind: StorageKind,
    dir: File,
    default: File,
    configuredCacheState: MutableState<String>,
    configuredDbState: MutableState<String>,
) {
    // The default folder is stored as "no setting", so it follows the data folder.
    val stored = dir.takeUnless { samePath(it, default) }
    // The state always keeps the absolute path even when null is stored: choosing the default
    // cache folder calls setCacheDir(null), yet the screen still shows that folder's path.
    when (kind) {
        StorageKind.CACHE -> { settingsRepo.setCacheDir(stored); configuredCacheState.value = dir.absolutePath }
        StorageKind.DB -> { settingsRepo.setDbDir(stored); configuredDbState.value = dir.absolutePath }
    }
}

/** 本地存储目录页：下载缓存目录（含占用统计与清理）、数据库目录与凭证加密等级。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StorageDirectoryScreen(onBack: () -> Unit, onExitApplication: () -> Unit) {
    val settingsRepo = remember { SettingsRepository() }
    val scope = rememberCoroutineScope()
    // Starts from the saved folder, or the default when none is saved.
    val configuredCacheState = remember { mutableStateOf((settingsRepo.getCacheDir() ?: AppContext.defaultCacheDir).absolutePath) }
    val configuredDbState = remember { mutableStateOf((settingsRepo.getDbDir() ?: AppContext.defaultDbDir).absolutePath) }
    val errorTextState = remember { mutableStateOf<String?>(null) }
    val requestState = remember { mutableStateOf<MigrateRequest?>(null) }
    val cacheUsageState = remember { mutableStateOf<DownloadCacheMaintenance.Usage?>(null) }
    val cleanCacheConfirmState = remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    // Read once when the screen enters the composition and changed only after a successful switch.
    val encLevelState = remember { mutableStateOf(DbEncryptionManager.effectiveLevel()) }
    val askRestart = remember { mutableStateOf(false) }

    // Rebuilt from the path strings on each recomposition, so a saved change shows at once.
    val configuredCacheDir = File(configuredCacheState.value)
    val configuredDbDir = File(configuredDbState.value)
    // Folders under the app root, handed to the sections next to the defaults.
    val appCacheDir = File(AppContext.appRootDir, "cache")
    val appDbDir = File(AppContext.appRootDir, "db")

    // Usage is measured once on IO when the screen opens; until then cacheUsageState stays null.
    LaunchedEffect(Unit) {
        cacheUsageState.value = withContext(Dispatchers.IO) { DownloadCacheMaintenance.usageSnapshot() }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopAppBar(
            title = { Text("本地存储目录") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回") } },
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            errorTextState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // StorageCacheSection receives both sets of folders and the screen's shared states and
            // is invoked at once, so its choices feed the same errorTextState, requestState and
            // busyState as the rest of the screen.
            StorageCacheSection(
                configuredCacheDir, AppContext.defaultCacheDir, appCacheDir, configuredDbDir,
                AppContext.cacheDir, AppContext.dbDir, AppContext.defaultDbDir, settingsRepo, scope,
                configuredCacheState, configuredDbState, errorTextState, requestState,
                cacheUsageState, cleanCacheConfirmState, busyState,
            )()
            SectionCard(
                { Icon(Icons.Outlined.Storage, contentDescription = null) },
                "数据库位置",
                "任务、收藏、历史与网盘账号凭证（yunx.db + credential.key，两者必须同处一地）",
            ) {
                // DbSection is built with the same shared states plus the level state and invoked
                // inside the card's content scope.
                with(
                    DbSection(
                        configuredDbDir, AppContext.defaultDbDir, appDbDir, configuredCacheDir, AppContext.cacheDir,
                        AppContext.dbDir, AppContext.defaultCacheDir, settingsRepo, scope,
                        configuredCacheState, configuredDbState, errorTextState, requestState, encLevelState,
                    ),
                ) { invoke() }
            }
            SectionCard({ Icon(Icons.Outlined.Lock, contentDescription = null) }, "凭证加密等级", "保护 credential.key 的方式") {
                DbEncryptionLevel.entries.forEach { level ->
                    Row(
                        Modifier.fillMaxWidth().clickable(enabled = level.isSupported && !busyState.value) {
                            // Re-selecting the current level does nothing.
                            if (level == encLevelState.value) return@clickable
                            // busyState goes true before the coroutine starts, so a second tap is
                            // blocked at once; the finally below clears it after success or
                            // failure.
                            busyState.value = true
                            scope.launch {
                                try {
                                    // switchStorageLevel returns a Result; the selection moves
                                    // only on success, and a failure leaves the previous level
                                    // selected.
                                    withContext(Dispatchers.IO) { switchStorageLevel(level) }
                                        .onSuccess {
                                            encLevelState.value = level
                                            SnackbarController.show("加密等级已切换为「${level.label}」")
                                        }
                                        .onFailure { SnackbarController.show("切换失败：${it.message}") }
                                } finally {
                                    busyState.value = false
                                }
                            }
                        }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = encLevelState.value == level, onClick = null, enabled = level.isSupported)
                        Spacer(Modifier.width(8.dp))
                        Text(level.label + if (level.isSupported) "" else "（本机不支持）")
                    }
                }
            }
        }
    }

    requestState.value?.let { request ->
        val what = if (request.kind == StorageKind.CACHE) "下载缓存" else "数据库"
        // Dismissing is ignored while a migration runs, so the dialog stays until it ends.
        AlertDialog(
            onDismissRequest = { if (!busyState.value) requestState.value = null },
            title = { Text("搬迁$what 目录？") },
            text = { Text("把 ${request.source.absolutePath} 中的$what 复制到 ${request.target.absolutePath}，重启后使用新目录；旧目录的文件在重启后清理。") },
            confirmButton = {
                TextButton(enabled = !busyState.value, onClick = {
                    busyState.value = true
                    scope.launch {
                        try {
                            // Success asks for a restart; failure puts the message into
                            // errorTextState above the cards.
                            runMigration(request, settingsRepo, configuredCacheState, configuredDbState)
                                .onSuccess { askRestart.value = true }
                                .onFailure { errorTextState.value = "搬迁失败：${it.message}" }
                        } finally {
                            // Both states reset in finally, so the dialog closes after any
                            // outcome.
                            busyState.value = false
                            requestState.value = null
                        }
                    }
                }) { Text(if (busyState.value) "搬迁中…" else "搬迁") }
            },
            dismissButton = { TextButton(enabled = !busyState.value, onClick = { requestState.value = null }) { Text("取消") } },
        )
    }

    if (askRestart.value) {
        // Confirming closes the prompt and calls onExitApplication; "稍后重启" only closes it, leaving
        // the new folders saved for the next start.
        AlertDialog(
            onDismissRequest = { askRestart.value = false },
            title = { Text("需要重启") },
            text = { Text("目录已搬迁，重新启动程序后生效。现在退出程序吗？") },
            confirmButton = { TextButton(onClick = { askRestart.value = false; onExitApplication() }) { Text("退出程序") } },
            dismissButton = { TextButton(onClick = { askRestart.value = false }) { Text("稍后重启") } },
        )
    }
}
