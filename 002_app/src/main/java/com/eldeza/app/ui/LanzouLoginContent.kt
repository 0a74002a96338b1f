/*
 * Bridges LanzouLoginScreen to a caller-owned visibility flag. Success and back both set
 * showLanzouLogin to false, and only success also calls cancelAddAccount on the view model
 * beforehand.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eldeza.app.ui.login.LanzouLoginScreen
import com.eldeza.app.ui.viewmodel.LanzouAccountViewModel

@Composable
fun LanzouLoginContent(
    lanzouViewModel: LanzouAccountViewModel,
    showLanzouLogin: MutableState<Boolean>,
) {
    // The remember keys cover every captured value, so a new view model or state holder produces a
    // new callback.
    val onCancelAndHide = remember(lanzouViewModel, showLanzouLogin) {
        {
            lanzouViewModel.cancelAddAccount()
            showLanzouLogin.value = false
        }
    }
    // Cancelling back out leaves the view model untouched and only closes the screen.
    val onHide = remember(showLanzouLogin) {
        {
            showLanzouLogin.value = false
        }
    }
    LanzouLoginScreen(
        lanzouAccountViewModel = lanzouViewModel,
        onLoginSuccess = onCancelAndHide,
        onBack = onHide,
    )
}
