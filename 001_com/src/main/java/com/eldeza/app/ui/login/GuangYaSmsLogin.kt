/*
 * Completes an SMS-code login by passing the phone number, the verification id, the typed code and
 * an existing-user flag to the view model, then writes the result into shared MutableState
 * holders. submit reads verificationId and isExistingUser as they currently stand, so whatever
 * sets them must run before submit for those values to match this phone.
 */
package com.eldeza.app.ui.login

import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.SnackbarController
import com.eldeza.app.ui.viewmodel.GuangYaAccountViewModel

internal class GuangYaSmsLogin(
    private val viewModel: GuangYaAccountViewModel,
    private val onSaved: () -> Unit,
    private val isSaving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val phone: MutableState<String>,
    private val verificationId: MutableState<String>,
    private val smsCode: MutableState<String>,
    private val isExistingUser: MutableState<Boolean>,
) {
    suspend fun submit() {
        isSaving.value = true
        error.value = null
        // The phone and the code are trimmed, but the verification id is sent unchanged.
        val phoneNorm = phone.value.trim()
        val vid = verificationId.value
        val sms = smsCode.value.trim()
        val (ok, err) = viewModel.smsLogin(phoneNorm, vid, sms, isExistingUser.value)
        // isSaving is cleared before the result is checked, so the label and buttons return to
        // idle whether the login succeeded or failed.
        isSaving.value = false
        if (ok) {
            SnackbarController.show("登录成功")
            onSaved()
        } else {
            error.value = err
        }
    }
}
