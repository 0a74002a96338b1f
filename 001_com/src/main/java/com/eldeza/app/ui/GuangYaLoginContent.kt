/*
 * Renders the GuangYa login screen, wiring two callbacks that each set the shared visibility flag
 * to false.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.login.GuangYaLoginScreen
import com.eldeza.app.ui.viewmodel.GuangYaAccountViewModel

class GuangYaLoginContent(
    private val guangyaViewModel: GuangYaAccountViewModel,
    private val showGuangYaLogin: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Callbacks are positional: the first also cancels the pending account addition, the
        // second only hides the screen.
        GuangYaLoginScreen(
            guangyaViewModel,
            { guangyaViewModel.cancelAddAccount(); showGuangYaLogin.value = false },
            { showGuangYaLogin.value = false }
        )
    }
}
