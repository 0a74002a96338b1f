/*
 * Builds the 139 cloud login screen, which shows the embedded-browser pane first and falls back to
 * the manual paste form once the pane asks to switch; both routes save through saveC139Account.
 */
package com.eldeza.app.ui.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.eldeza.app.ui.jcef.JcefLoginPane
import com.eldeza.app.ui.viewmodel.C139AccountViewModel

/**
 * 139 云盘登录：内嵌浏览器登录后读取 Cookie（需含 authorization），内嵌浏览器不可用时手动粘贴 Cookie。
 * [onBack] 取消登录并关闭，[onDismiss] 在保存成功后关闭。
 */
@Composable
fun C139LoginScreen(viewModel: C139AccountViewModel, onBack: () -> Unit, onDismiss: () -> Unit) {
    // This starts false, so the embedded pane is shown first, and the switch to manual is one-way
    // while this composition lives.
    var manual by remember { mutableStateOf(false) }
    if (manual) {
        CookieLoginContent(
            title = "139云盘登录",
            loginUrl = LOGIN_URL,
            platform = "139云盘",
            requiredCookieText = "包含 authorization 的完整 Cookie",
            loginBenefit = "",
            onSaveCookie = viewModel::saveC139Account,
            onCancel = onBack,
            onSuccess = onDismiss,
        )
    } else {
        JcefLoginPane(
            loginUrl = LOGIN_URL,
            cookieDomains = listOf("yun.139.com", "139.com"),
            sessionCookieNames = listOf("authorization"),
            platform = "139云盘",
            onSaveCookie = viewModel::saveC139Account,
            onCancel = onBack,
            onSuccess = onDismiss,
            onSwitchToManual = { manual = true },
        )
    }
}

/**
 * Both routes share this URL, so the manual instructions point to the same page the embedded
 * browser loads.
 */
private const val LOGIN_URL = "https://yun.139.com/m/#/login"
