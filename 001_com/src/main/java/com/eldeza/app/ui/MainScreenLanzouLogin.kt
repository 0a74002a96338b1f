/*
 * Hosts the Lanzou login screen inside the main screen and maps both of its exits onto one
 * visibility flag.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.login.LanzouLoginScreen
import com.eldeza.app.ui.viewmodel.LanzouAccountViewModel

/**
 * 主界面中的蓝奏云登录弹窗；关闭时取消添加账号并隐藏弹窗
 */
@Composable
fun MainScreenLanzouLogin(
    lanzouViewModel: LanzouAccountViewModel,
    showLanzouLogin: MutableState<Boolean>
) {
    // Only dismissing calls cancelAddAccount before hiding; a successful add just hides the
    // dialog.
    LanzouLoginScreen(
        viewModel = lanzouViewModel,
        onDismiss = {
            lanzouViewModel.cancelAddAccount()
            showLanzouLogin.value = false
        },
        onAccountAdded = {
            showLanzouLogin.value = false
        }
    )
}
