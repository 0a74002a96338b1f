/*
 * Connects Pan123LoginScreen to the showPan123Login flag. On login success it calls
 * cancelAddAccount on the view model and hides the screen. On back it only hides the screen.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eldeza.app.ui.login.Pan123LoginScreen
import com.eldeza.app.ui.viewmodel.Pan123AccountViewModel

@Composable
fun Pan123LoginContent(
    pan123ViewModel: Pan123AccountViewModel,
    showPan123Login: MutableState<Boolean>,
) {
    // Keyed on the view model and the flag holder, so recomposition reuses this lambda unless one
    // of them changes.
    val onCancelAndHide = remember(pan123ViewModel, showPan123Login) {
        {
            pan123ViewModel.cancelAddAccount()
            showPan123Login.value = false
        }
    }
    // Depends only on the flag holder, so only that input is a key.
    val onHide = remember(showPan123Login) {
        {
            showPan123Login.value = false
        }
    }
    Pan123LoginScreen(
        pan123AccountViewModel = pan123ViewModel,
        onLoginSuccess = onCancelAndHide,
        onBack = onHide,
    )
}
