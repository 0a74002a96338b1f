/*
 * Reads a backup file and either restores it directly or defers it to an authentication dialog.
 * Encrypted content is parked in pendingImportContent and the dialog flag is raised, so decryption
 * happens later; plain content goes to importJson on the IO dispatcher. isImporting stays true
 * throughout and is reset on every exit.
 */
package com.eldeza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.backup.AuthBackupManager
import com.eldeza.app.data.backup.AuthCrypto
import com.eldeza.app.ui.SnackbarController
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importBackup(
    manager: AuthBackupManager,
    path: String,
    isImporting: MutableState<Boolean>,
    pendingImportContent: MutableState<String?>,
    showImportAuthDialog: MutableState<Boolean>
) {
    setIsImporting(isImporting, true)
    try {
        // Any read error becomes null. The read runs on the caller's dispatcher.
        val content = runCatching { File(path).readText() }.getOrNull()
        if (content == null) {
            SnackbarController.show("读取文件失败")
            return
        }
        if (AuthCrypto.isEncrypted(content)) {
            setPendingImportContent(pendingImportContent, content)
            setShowImportAuthDialog(showImportAuthDialog, true)
        } else {
            runCatching {
                withContext(Dispatchers.IO) { manager.importJson(content) }
            }.onSuccess { count ->
                SnackbarController.show("已恢复 $count 个平台的认证信息")
            }.onFailure { e ->
                SnackbarController.show("导入失败：${e.message}")
            }
        }
    } finally {
        setIsImporting(isImporting, false)
    }
}
