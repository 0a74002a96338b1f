/*
 * Renders the Pan123 login screen, wiring two callbacks that each set the shared visibility flag
 * to false.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.login.Pan123LoginScreen
import com.eldeza.app.ui.viewmodel.Pan123AccountViewModel

class Pan123LoginContent(
    private val pan123ViewModel: Pan123AccountViewModel,
    private val showPan123Login: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Callbacks are positional: the first also cancels the pending account addition, the
        // second only hides the screen.
        Pan123LoginScreen(
            pan123ViewModel,
            { pan123ViewModel.cancelAddAccount(); showPan123Login.value = false },
            { showPan123Login.value = false }
        )
    }
}
