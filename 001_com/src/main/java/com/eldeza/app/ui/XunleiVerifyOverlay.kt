/*
 * Hosts the Xunlei verification web view, fed from the shared URL and device id states. On
 * success, failure or dismissal it closes the verify overlay and reopens the login overlay.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.login.XunleiVerifyWebViewScreen
import com.eldeza.app.ui.viewmodel.XunleiAccountViewModel

internal class XunleiVerifyOverlay(
    private val showXunleiVerify: MutableState<Boolean>,
    private val showXunleiLogin: MutableState<Boolean>,
    private val xunleiViewModel: XunleiAccountViewModel,
    private val xunleiVerifyUrl: MutableState<String>,
    private val xunleiVerifyDeviceId: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // Both values are read during composition, so a change to the URL or device id recomposes
        // the screen with the new values.
        XunleiVerifyWebViewScreen(
            verifyUrl = xunleiVerifyUrl.value,
            deviceId = xunleiVerifyDeviceId.value,
            onVerifyResult = { success, _ ->
                showXunleiVerify.value = false
                showXunleiLogin.value = true
                if (success) {
                    // Only a successful check retries the login. On failure the user just sees a
                    // prompt to try again, with the login overlay already reopened.
                    SnackbarController.show("验证完成，正在自动登录…")
                    xunleiViewModel.retryLoginAfterVerify()
                } else {
                    SnackbarController.show("验证未完成，请重试")
                }
            },
            onDismiss = {
                showXunleiVerify.value = false
                showXunleiLogin.value = true
            }
        )
    }
}
