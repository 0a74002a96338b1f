/*
 * Renders the database-location settings section and turns a chosen directory into one of three
 * outcomes: nothing, an immediate reset to defaults, or a migration request. Choices from the
 * preset chips and from the custom picker both end up in choose, which compares the current
 * configured and effective cache and database paths with the new ones. Results go back through the
 * shared MutableState holders. After a reset, configuredCache and configuredDb are updated; for a
 * migration, request is set for other code to handle. encLevel only decides whether the
 * portability warning is shown.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.data.security.DbEncryptionLevel
import com.eldeza.app.ui.SnackbarController
import com.eldeza.app.util.DesktopActions

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DbSectionContent(
    private val configuredDbDir: File,
    private val defaultDbDir: File,
    private val appDbDir: File,
    private val configuredCacheDir: File,
    private val effectiveCacheDir: File,
    private val effectiveDbDir: File,
    private val defaultCacheDir: File,
    private val settingsRepo: SettingsRepository,
    private val scope: CoroutineScope,
    private val configuredCache: MutableState<String?>,
    private val configuredDb: MutableState<String?>,
    private val errorText: MutableState<String?>,
    private val request: MutableState<MigrateRequest?>,
    private val encLevel: MutableState<DbEncryptionLevel>,
) {
    /**
     * The absolute path is handed to the desktop helper, and a false result is reported to the
     * user through a snackbar.
     */
    fun openDir(target: File) {
        val ok = DesktopActions.openDirectory(target.absolutePath)
        if (!ok) SnackbarController.show("无法打开该目录")
    }

    @Composable
    operator fun invoke() {
        SettingsSection(
            icon = { Icon(Icons.Filled.Storage, contentDescription = null) },
            title = "数据库位置",
            subtitle = "任务、收藏、历史与**网盘账号凭证**（yunx.db + credential.key，两者必须同处一地）",
            content = {
            PresetChips(
                current = configuredDbDir,
                defaultDir = defaultDbDir,
                appDir = appDbDir,
                onChosen = { onDbDirChosen(it) },
                onPickCustom = { pickCustomDbDir() },
            )
            Spacer(Modifier.height(10.dp))
            DirPathRows(configured = configuredDbDir, effective = effectiveDbDir)
            Spacer(Modifier.height(6.dp))
            TextButton(onClick = { openDir(configuredDbDir) }) {
                Text("打开该目录")
            }
            Spacer(Modifier.height(4.dp))
            HintRow("搬迁时会连同 credential.key 一起搬走 —— 库里的凭证是用它加密的，分开会全部解不开。")
            // 机器绑定等级下，若数据库已不在默认目录，只给出提示，不阻断。
            if (encLevel.value.isMachineBound && !samePath(configuredDbDir, defaultDbDir)) {
                Spacer(Modifier.height(6.dp))
                HintRow(
                    "⚠ 数据库已不在用户目录，而当前加密等级「${encLevel.value.label}」绑定本机：" +
                        "若要把数据当作**便携版**带到别的电脑使用，请把下面的加密等级切回「宽松」，" +
                        "否则新机器上凭证无法解密。",
                )
            }
        },
        )
    }

    /**
     * The picker callback supplies both the kind and the directory, and both are forwarded to
     * choose, so the kind reported by the picker decides which setting changes.
     */
    fun pickCustomDbDir() {
        pickCustom(scope, StorageKind.DB) { kind, picked ->
            choose(kind, picked)
        }
    }

    fun onDbDirChosen(picked: File) {
        choose(StorageKind.DB, picked)
    }

    /**
     * 按所选类型应用新目录：无变化时忽略，复原为默认时直接保存，否则发起搬迁请求。
     */
    private fun choose(
        kind: StorageKind,
        picked: File,
        newCache: File = configuredCacheDir,
        newDb: File = configuredDbDir,
    ) {
        // Only the directory of the chosen kind gets a configured value, and the other stays null.
        // For example, picking /x for DB gives newConfCache = null and newConfDb = /x.
        val newConfCache = when (kind) {
            StorageKind.CACHE -> picked
            StorageKind.DB -> null
        }
        val newConfDb = when (kind) {
            StorageKind.DB -> picked
            StorageKind.CACHE -> null
        }
        // A null side falls back to its current effective directory, so the checks below compare
        // real locations.
        val newEffectiveCache = newConfCache ?: effectiveCacheDir

        val newEffectiveDb = newConfDb ?: effectiveDbDir

        // With the default arguments, the first two checks compare each configured directory with
        // itself, so the effective-path checks decide the result.
        val noChange = samePath(configuredCacheDir, newCache) && samePath(configuredDbDir, newDb) &&
            samePath(effectiveCacheDir, newEffectiveCache) && samePath(effectiveDbDir, newEffectiveDb)
        // isDefault is true only when both new effective directories match their defaults.
        val isDefault = samePath(newEffectiveCache, defaultCacheDir) && samePath(newEffectiveDb, defaultDbDir)

        // In any other case, a MigrateRequest is published. canMigrate is judged on the new
        // effective directories, while fromDefault is judged on the directories configured now.
        when {
            noChange -> Unit // 没真正变化，不打扰
            // Both setters are called, so the kind that was not chosen is saved as null. The UI
            // state is then updated and a restart is requested, because the change only applies
            // after restart.
            isDefault -> scope.launch {
                settingsRepo.setCacheDir(newConfCache)
                settingsRepo.setDbDir(newConfDb)
                configuredCache.value = newConfCache?.absolutePath
                configuredDb.value = newConfDb?.absolutePath
                SnackbarController.show("目录已复原为默认，重启后生效")
                com.eldeza.app.close.RestartController.askRestart()
            }
            else -> request.value = MigrateRequest(
                canMigrate = canMigrateBetween(newEffectiveCache, newEffectiveDb, defaultCacheDir, defaultDbDir),
                newCacheDir = newConfCache,
                newDbDir = newConfDb,
                fromDefault = isDefault(configuredCacheDir, configuredDbDir, defaultCacheDir, defaultDbDir),
            )
        }
    }
}
