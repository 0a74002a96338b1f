/*
 * Hosts the ILanzou login screen inside the main screen and maps both of its exits onto a single
 * visibility flag.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.login.ILanzouLoginScreen
import com.eldeza.app.ui.viewmodel.ILanzouAccountViewModel

/**
 * 主界面中的 ILanzouLoginScreen 登录弹窗；关闭时取消添加账号并隐藏弹窗
 */
@Composable
fun MainScreenILanzouLogin(
    ilanzouViewModel: ILanzouAccountViewModel,
    showILanzouLogin: MutableState<Boolean>
) {
    // Only the dismiss path calls cancelAddAccount before hiding; a completed add just hides the
    // dialog.
    ILanzouLoginScreen(
        viewModel = ilanzouViewModel,
        onDismiss = {
            ilanzouViewModel.cancelAddAccount()
            showILanzouLogin.value = false
        },
        onAccountAdded = {
            showILanzouLogin.value = false
        }
    )
}
