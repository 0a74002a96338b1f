/*
 * Renders the database part of the storage settings into a caller's column. Preset chips and a
 * custom picker both hand the chosen directory to storageSettingsPanelChoose with kind DB; the
 * custom picker goes through a StorageChooser. Below them it shows the configured and effective
 * paths, an open-directory button, a note about credential.key and a warning that depends on the
 * encryption level. All state lives in MutableState holders shared with the rest of the panel, so
 * changes the choose handler makes show up here on the next recomposition.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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

internal class DbSection(
    private val configuredDbDir: File,
    private val defaultDbDir: File,
    private val appDbDir: File,
    private val configuredCacheDir: File,
    private val effectiveCacheDir: File,
    private val effectiveDbDir: File,
    private val defaultCacheDir: File,
    private val settingsRepo: SettingsRepository,
    private val scope: CoroutineScope,
    private val configuredCacheState: MutableState<String>,
    private val configuredDbState: MutableState<String>,
    private val errorTextState: MutableState<String?>,
    private val requestState: MutableState<MigrateRequest?>,
    private val encLevelState: MutableState<DbEncryptionLevel>
) {
    /**
     * Declared as an extension on ColumnScope, so it must be called inside a Column and adds its
     * items straight to that column, without a card of its own.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        PresetChips(
            configuredDbDir,
            defaultDbDir,
            appDbDir,
            {
                storageSettingsPanelChoose(
                    configuredCacheDir = configuredCacheDir, configuredDbDir = configuredDbDir,
                    effectiveCacheDir = effectiveCacheDir, effectiveDbDir = effectiveDbDir,
                    defaultCacheDir = defaultCacheDir, defaultDbDir = defaultDbDir,
                    settingsRepo = settingsRepo,
                    configuredCacheState = configuredCacheState, configuredDbState = configuredDbState,
                    errorTextState = errorTextState, requestState = requestState,
                    kind = StorageKind.DB, target = it
                )
            },
            {
                pickCustom(
                    scope = scope,
                    kind = StorageKind.DB,
                    onChosen = StorageChooser(
                        configuredCacheDir, configuredDbDir, effectiveCacheDir, effectiveDbDir,
                        defaultCacheDir, defaultDbDir, settingsRepo,
                        configuredCacheState, configuredDbState, errorTextState, requestState
                    )
                )
            }
        )
        Spacer(Modifier.height(10.dp))
        DirPathRows(configured = configuredDbDir, effective = effectiveDbDir)
        Spacer(Modifier.height(6.dp))
        // Opens the configured path, not the effective one; a false result from DesktopActions is
        // reported only by a snackbar saying the directory cannot be opened.
        TextButton(
            onClick = {
                val ok = DesktopActions.openDirectory(configuredDbDir.absolutePath)
                if (!ok) SnackbarController.show("无法打开该目录")
            }
        ) {
            Text("打开数据库目录")
        }
        Spacer(Modifier.height(4.dp))
        HintRow(
            "搬迁时会连同 credential.key 一起搬走 —— 库里的凭证是用它加密的，分开会全部解不开。"
        )
        // Reading the value during composition makes the warning appear or disappear as soon as
        // the encryption level changes elsewhere on the screen.
        val encLevel = encLevelState.component1()
        // Both conditions must hold. A machine-bound level with the database moved off the default
        // directory shows the warning. A level that is not machine bound, or a path that samePath
        // matches to the default, hides it.
        if (encLevel.isMachineBound && !samePath(configuredDbDir, defaultDbDir)) {
            Spacer(Modifier.height(6.dp))
            HintRow(
                "⚠ 数据库已不在用户目录，而当前加密等级「${encLevel.label}」绑定本机：" +
                    "若要把数据当作**便携版**带到别的电脑使用，请把下面的加密等级切回「宽松」，" +
                    "否则新机器上凭证无法解密。"
            )
        }
    }
}
