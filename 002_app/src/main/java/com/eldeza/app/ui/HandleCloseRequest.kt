/*
 * Turns a pending close request into tray, exit or a close dialog, based on the saved close
 * behavior and any active download.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.prefs.SettingsRepository

fun handleCloseRequest(
    closeRequested: Boolean,
    settings: SettingsRepository,
    minimizeToTray: () -> Unit,
    onExitApplication: () -> Unit,
    onCloseHandled: () -> Unit,
    tasks: State<List<DownloadTaskEntity>>,
    closeDialogHasDownloads: MutableState<Boolean>,
    showCloseDialog: MutableState<Boolean>
) {
    if (!closeRequested) return
    
    val behavior = settings.getCloseBehavior()
    // Tasks with status 0 or 1 count as active; an empty list means none.
    val hasActiveDownloads = tasks.value.any { 
        it.status == 1 || it.status == 0 
    }
    
    when (behavior) {
        "tray" -> {
            minimizeToTray()
        }
        "exit" -> {
            if (hasActiveDownloads) {
                closeDialogHasDownloads.value = true
                showCloseDialog.value = true
            } else {
                onExitApplication()
            }
        }
        else -> {
            // Any other behavior value asks through the dialog and flags downloads only if some
            // are active.
            closeDialogHasDownloads.value = hasActiveDownloads
            showCloseDialog.value = true
        }
    }
    
    // Reached on every branch once a request was pending.
    onCloseHandled()
}
