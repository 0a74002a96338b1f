/*
 * Runs a backup export: the manager builds the backup content from the password on the IO
 * dispatcher, a save dialog asks for a destination, and the manager writes the content there.
 * Failures while building or saving show a snackbar, and isExporting is reset to false on every
 * exit path.
 */
package com.eldeza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.backup.AuthBackupManager
import com.eldeza.app.ui.SnackbarController
import com.eldeza.app.util.DesktopActions
import com.eldeza.app.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportBackup(
    manager: AuthBackupManager,
    password: String,
    onlyLoggedIn: Boolean,
    isExporting: MutableState<Boolean>
) {
    try {
        // Any exception from export is caught here, so the null check below handles it.
        val resultCatching = runCatching {
            withContext(Dispatchers.IO) { manager.export(password, onlyLoggedIn) }
        }
        resultCatching.onFailure { e ->
            Log.e("YunX-Auth", "export failed", e)
        }
        val content = resultCatching.getOrNull()
        if (content == null) {
            SnackbarController.show("导出失败")
            return
        }
        // 在弹出文件选择对话框前先清除导出状态
        setIsExporting(isExporting, false)
        val name = manager.defaultBackupFileName(encrypted = true)
        val picked = DesktopActions.saveFile(
            suggestedName = name,
            title = "导出认证信息",
            filters = listOf(
                "净流认证备份 (*.yunx)" to "*.yunx",
                "所有文件 (*.*)" to "*.*",
            ),
            defaultExtension = "yunx",
        )
        // When no path comes back from the dialog, the function ends without a message.
        if (picked != null) {
            val saved = withContext(Dispatchers.IO) { manager.saveTo(content, File(picked)) }
            if (saved) {
                // Only the parent directory is shown; for /home/u/a.yunx this is /home/u.
                SnackbarController.show("已导出到 ${File(picked).parent}")
            } else {
                SnackbarController.show("导出失败")
            }
        }
    } finally {
        setIsExporting(isExporting, false)
    }
}
