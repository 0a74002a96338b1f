/*
 * Runs an account-and-password login through the view model and reports the outcome by writing
 * into MutableState holders shared with the screen; submit suspends, so it must run in a
 * coroutine.
 */
package com.eldeza.app.ui.login

import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.SnackbarController
import com.eldeza.app.ui.viewmodel.GuangYaAccountViewModel

internal class GuangYaPasswordLogin(
    private val viewModel: GuangYaAccountViewModel,
    private val onSaved: () -> Unit,
    private val isSaving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val account: MutableState<String>,
    private val password: MutableState<String>,
) {
    suspend fun submit() {
        // Setting isSaving first lets other controls sharing this flag, such as the back and
        // tutorial buttons, block input until the call returns.
        isSaving.value = true
        error.value = null
        // Only the account is trimmed; the password is sent exactly as typed, so leading or
        // trailing spaces count.
        val (ok, err) = viewModel.login(account.value.trim(), password.value)
        isSaving.value = false
        if (ok) {
            SnackbarController.show("登录成功")
            onSaved()
        } else {
            error.value = err
        }
    }
}
