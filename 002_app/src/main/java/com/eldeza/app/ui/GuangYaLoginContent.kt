/*
 * Wraps GuangYaLoginScreen so that both of its exits close the login overlay by setting
 * showGuangYaLogin to false. On login success, the view model's cancelAddAccount is called first.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eldeza.app.ui.login.GuangYaLoginScreen
import com.eldeza.app.ui.viewmodel.GuangYaAccountViewModel

@Composable
fun GuangYaLoginContent(
    guangyaViewModel: GuangYaAccountViewModel,
    showGuangYaLogin: MutableState<Boolean>,
) {
    // Keying remember on both inputs keeps the same lambda across recompositions until either the
    // view model or the state holder changes.
    val onCancelAndHide = remember(guangyaViewModel, showGuangYaLogin) {
        {
            guangyaViewModel.cancelAddAccount()
            showGuangYaLogin.value = false
        }
    }
    // Back only hides the overlay and does not call cancelAddAccount.
    val onHide = remember(showGuangYaLogin) {
        {
            showGuangYaLogin.value = false
        }
    }
    GuangYaLoginScreen(
        guangyaAccountViewModel = guangyaViewModel,
        onLoginSuccess = onCancelAndHide,
        onBack = onHide,
    )
}
