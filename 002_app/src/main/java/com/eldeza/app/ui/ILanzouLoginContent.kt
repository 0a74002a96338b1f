/*
 * Shows ILanzouLoginScreen and maps its two outcomes onto one visibility flag. Success calls
 * cancelAddAccount on the view model and then hides the screen. Back just hides it by clearing
 * showILanzouLogin.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eldeza.app.ui.login.ILanzouLoginScreen
import com.eldeza.app.ui.viewmodel.ILanzouAccountViewModel

@Composable
fun ILanzouLoginContent(
    ilanzouViewModel: ILanzouAccountViewModel,
    showILanzouLogin: MutableState<Boolean>,
) {
    // Remembered with both inputs as keys, so the callback stays stable until the view model or
    // the flag holder is replaced.
    val onCancelAndHide = remember(ilanzouViewModel, showILanzouLogin) {
        {
            ilanzouViewModel.cancelAddAccount()
            showILanzouLogin.value = false
        }
    }
    // Keyed only on the flag holder, because this callback never touches the view model.
    val onHide = remember(showILanzouLogin) {
        {
            showILanzouLogin.value = false
        }
    }
    ILanzouLoginScreen(
        ilanzouAccountViewModel = ilanzouViewModel,
        onLoginSuccess = onCancelAndHide,
        onBack = onHide,
    )
}
