/*
 * Decides what a window-close request does. It reads the close-behavior setting and checks for
 * tasks with status 0 or 1, then minimizes, exits, or raises the confirmation dialog through the
 * two shared MutableState flags. onCloseHandled runs after each handled request, so the caller can
 * clear its request flag.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.prefs.SettingsRepository

/**
 * 处理关闭窗口请求，按设置中的关闭行为：
 * tray（最小化到托盘）/ exit（无进行中的下载时直接退出，否则弹窗确认）/ 其它（弹窗让用户选）。
 */
internal fun handleCloseRequest(
    closeRequested: Boolean,
    settings: SettingsRepository,
    minimizeToTray: () -> Unit,
    onExitApplication: () -> Unit,
    onCloseHandled: () -> Unit,
    tasks: State<List<DownloadTaskEntity>>,
    closeDialogHasDownloads: MutableState<Boolean>,
    showCloseDialog: MutableState<Boolean>,
) {
    if (!closeRequested) {
        return
    }
    val closeBehavior = settings.getCloseBehavior()
    // Only statuses 0 and 1 count as active. Any other status lets "exit" quit at once.
    val hasActiveDownloads = downloadTasks(tasks).any { it.status == 1 || it.status == 0 }
    when (closeBehavior) {
        "tray" -> {
            minimizeToTray()
        }
        "exit" -> {
            if (hasActiveDownloads) {
                setCloseDialogHasDownloads(closeDialogHasDownloads, true)
                setShowCloseDialog(showCloseDialog, true)
            } else {
                onExitApplication()
            }
        }
        else -> {
            // On this path the dialog always opens, and the flag only tells it whether downloads
            // are running.
            setCloseDialogHasDownloads(closeDialogHasDownloads, hasActiveDownloads)
            setShowCloseDialog(showCloseDialog, true)
        }
    }

    onCloseHandled()
}
