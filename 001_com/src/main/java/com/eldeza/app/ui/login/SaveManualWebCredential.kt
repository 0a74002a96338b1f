/*
 * Saves the pasted credential via the view model and reports the result by snackbar.
 */
package com.eldeza.app.ui.login

import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.SnackbarController
import com.eldeza.app.ui.viewmodel.XunleiAccountViewModel

internal suspend fun saveManualWebCredential(viewModel: XunleiAccountViewModel, onSaved: () -> Unit, savingManual: MutableState<Boolean>, pasteInput: MutableState<String>, pasteDialog: MutableState<Boolean>) {
    savingManual.value = true
    try {
        // Input is trimmed first; on failure pasteDialog is left unchanged.
        val ok = viewModel.saveWebCredential(pasteInput.value.trim())
        if (ok) {
            SnackbarController.show("登录成功")
            pasteDialog.value = false
            onSaved()
        } else {
            SnackbarController.show("凭据无效或已过期，请确认复制的是完整内容")
        }
    } finally {
        // Cleared in finally, so an exception cannot leave savingManual true.
        savingManual.value = false
    }
}
