/*
 * Renders the download-cache card of the storage settings. Preset chips and a custom picker route
 * a new directory to storageSettingsPanelChoose with kind CACHE, the same handler the database
 * section uses, and the card shows the configured and effective paths with an open-directory
 * button. It also shows cache usage from cacheUsageState, lets the user refresh it, and runs an
 * orphan cleanup behind a confirmation dialog. The usage, dialog and busy flags are MutableState
 * holders owned by the caller. Disk work runs on Dispatchers.IO, and results are written back from
 * the coroutine launched in scope.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.eldeza.app.data.download.DownloadCacheMaintenance
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.ui.SnackbarController

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Unlike the database section, it wraps its content in its own SectionCard, so it is called as a
 * plain composable rather than inside a column.
 */
internal class StorageCacheSection(
    private val configuredCacheDir: File,
    private val defaultCacheDir: File,
    private val appCacheDir: File,
    private val configuredDbDir: File,
    private val effectiveCacheDir: File,
    private val effectiveDbDir: File,
    private val defaultDbDir: File,
    private val settingsRepo: SettingsRepository,
    private val scope: CoroutineScope,
    private val configuredCacheState: MutableState<String>,
    private val configuredDbState: MutableState<String>,
    private val errorTextState: MutableState<String?>,
    private val requestState: MutableState<MigrateRequest?>,
    private val cacheUsageState: MutableState<DownloadCacheMaintenance.Usage?>,
    private val cleanCacheConfirmState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        SectionCard(
            { Icon(Icons.Outlined.Folder, contentDescription = null) },
            title = "下载缓存目录",
            subtitle = "下载分片、合并临时文件与内嵌浏览器数据（含网页版登录态，约 200MB Chromium 解包）"
        ) {
            PresetChips(
                configuredCacheDir,
                defaultCacheDir,
                appCacheDir,
                {
                    storageSettingsPanelChoose(
                        configuredCacheDir = configuredCacheDir, configuredDbDir = configuredDbDir,
                        effectiveCacheDir = effectiveCacheDir, effectiveDbDir = effectiveDbDir,
                        defaultCacheDir = defaultCacheDir, defaultDbDir = defaultDbDir,
                        settingsRepo = settingsRepo,
                        configuredCacheState = configuredCacheState, configuredDbState = configuredDbState,
                        errorTextState = errorTextState, requestState = requestState,
                        kind = StorageKind.CACHE, target = it
                    )
                },
                {
                    pickCustom(
                        scope = scope,
                        kind = StorageKind.CACHE,
                        onChosen = StorageChooser(
                            configuredCacheDir, configuredDbDir, effectiveCacheDir, effectiveDbDir,
                            defaultCacheDir, defaultDbDir, settingsRepo,
                            configuredCacheState, configuredDbState, errorTextState, requestState
                        )
                    )
                }
            )
            Spacer(Modifier.height(10.dp))
            DirPathRows(configured = configuredCacheDir, effective = effectiveCacheDir)
            Spacer(Modifier.height(6.dp))
            // Opens the configured cache path and falls back to a snackbar when DesktopActions
            // returns false.
            TextButton(
                onClick = {
                    val ok = com.eldeza.app.util.DesktopActions.openDirectory(configuredCacheDir.absolutePath)
                    if (!ok) SnackbarController.show("无法打开该目录")
                }
            ) {
                Text("打开下载缓存目录")
            }
            Spacer(Modifier.height(8.dp))
            // A null usage means no snapshot has been stored yet and shows a calculating
            // placeholder; this section only ever writes snapshot results into the state.
            val usage = cacheUsageState.component1()
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (usage == null) {
                    Text(
                        "计算中…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    // The days suffix is added only when orphans exist. With orphanTempFiles = 2
                    // the line ends in '残留文件 2 个（≥3 天）'; with 0 it ends in '残留文件 0 个' with no
                    // suffix.
                    Text(
                        "缓存总大小：约 ${DownloadCacheMaintenance.formatBytes(usage.total)}" +
                            "（临时 ${DownloadCacheMaintenance.formatBytes(usage.tempBytes)} / " +
                            "分片 ${DownloadCacheMaintenance.formatBytes(usage.segmentBytes)} / " +
                            "其它 ${DownloadCacheMaintenance.formatBytes(usage.otherBytes)}） · " +
                            "残留文件 ${usage.orphanTempFiles} 个" +
                            if (usage.orphanTempFiles > 0) "（≥3 天）" else "",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TextButton(
                        onClick = {
                            scope.launch {
                                val v = withContext(kotlinx.coroutines.Dispatchers.IO) {
                                    DownloadCacheMaintenance.usageSnapshot()
                                }
                                cacheUsageState.component2().invoke(v)
                            }
                        }
                    ) {
                        Text("刷新统计")
                    }
                    TextButton(
                        onClick = { cleanCacheConfirmState.component2().invoke(true) }
                    ) {
                        Text("清理残留临时文件")
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            HintRow(
                "只清理已关联任务 + 超过 3 天的孤儿文件，绝不会误删正在跑的任务缓存。" +
                    "内嵌浏览器使用中时不会误删；如要释放大团网页缓存请在浏览器工具栏点「清浏览器缓存」，或在「基础设置」清空内嵌浏览器数据。"
            )
            // The dialog exists only while the flag is true; dismissing or cancelling just clears
            // the flag.
            val showCacheConfirm = cleanCacheConfirmState.component1()
            if (showCacheConfirm) {
                AlertDialog(
                    onDismissRequest = { cleanCacheConfirmState.component2().invoke(false) },
                    title = { Text("清理下载缓存残留？") },
                    text = { Text("删除「临时下载文件」与已删除任务 ≥3 天的 segments 目录。正在下载的任务不受影响。") },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                if (busyState.component1()) {
                                    return@TextButton
                                }
                                cleanCacheConfirmState.component2().invoke(false)
                                busyState.component2().invoke(true)
                                scope.launch {
                                    // The finally block clears busy even if cleanup or the
                                    // snapshot throws, so later confirms are not ignored forever.
                                    try {
                                        val freed = withContext(kotlinx.coroutines.Dispatchers.IO) {
                                            DownloadCacheMaintenance.cleanupOrphans()
                                        }
                                        // Called between the cleanup and the new snapshot, on the
                                        // scope's dispatcher rather than IO.
                                        DownloadCacheMaintenance.refreshMaintenanceStats()
                                        // Usage is re-read after cleanup so the card shows the new
                                        // sizes without a manual refresh.
                                        val usageAfter = withContext(kotlinx.coroutines.Dispatchers.IO) {
                                            DownloadCacheMaintenance.usageSnapshot()
                                        }
                                        cacheUsageState.component2().invoke(usageAfter)
                                        // freed is a byte count. A positive value is reported with
                                        // its formatted size; zero reports that no leftover temp
                                        // files were found.
                                        if (freed > 0L) {
                                            SnackbarController.show("已清理，释放约 ${DownloadCacheMaintenance.formatBytes(freed)}")
                                        } else {
                                            SnackbarController.show("无需清理，未发现残留临时文件")
                                        }
                                    } finally {
                                        busyState.component2().invoke(false)
                                    }
                                }
                            }
                        ) { Text("确定清理") }
                    },
                    dismissButton = {
                        TextButton(onClick = { cleanCacheConfirmState.component2().invoke(false) }) {
                            Text("取消")
                        }
                    }
                )
            }
        }
    }
}
