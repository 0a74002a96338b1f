/*
 * Shows the Xunlei verification web view for the URL and device ID held in shared state. Finishing
 * or dismissing hides the verify screen and sets the login flag back to true. On success a
 * snackbar is posted and the view model's retryLoginAfterVerify is called; on failure only a
 * snackbar is posted.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.eldeza.app.ui.login.XunleiVerifyWebViewScreen
import com.eldeza.app.ui.viewmodel.XunleiAccountViewModel

private class MainScreenXunleiVerify(
    private val showXunleiVerifyState: MutableState<Boolean>,
    private val showXunleiLoginState: MutableState<Boolean>,
    private val xunleiViewModel: XunleiAccountViewModel,
    private val xunleiVerifyUrlState: MutableState<String>,
    private val xunleiVerifyDeviceIdState: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // Reading the state values here subscribes this composable, so a changed URL or device ID
        // recomposes the web view screen.
        val verifyIcUrl = xunleiVerifyUrlState.value
        val verifyDeviceId = xunleiVerifyDeviceIdState.value
        XunleiVerifyWebViewScreen(
            verifyUrl = verifyIcUrl,
            deviceId = verifyDeviceId,
            onVerifyResult = remember(showXunleiVerifyState, showXunleiLoginState, xunleiViewModel) {
                { success, _ ->
                    showXunleiVerifyState.value = false
                    showXunleiLoginState.value = true
                    if (success) {
                        SnackbarController.show("验证完成，正在自动登录…")
                        xunleiViewModel.retryLoginAfterVerify()
                    } else {
                        SnackbarController.show("验证未完成，请重试")
                    }
                }
            },
            onDismiss = remember(showXunleiVerifyState, showXunleiLoginState) {
                {
                    showXunleiVerifyState.value = false
                    showXunleiLoginState.value = true
                }
            }
        )
    }
}
