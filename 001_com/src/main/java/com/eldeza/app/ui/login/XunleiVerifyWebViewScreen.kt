/*
 * Shows the desktop dialog for the second login check before downloads, opening the verification
 * link in the system browser and then waiting for the user to continue or cancel. The browser is
 * opened once, when the screen first appears. After that, only the user's button choice reaches
 * the caller, through onVerifyResult or onDismiss.
 */
package com.eldeza.app.ui.login

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.eldeza.app.ui.BackHandler
import com.eldeza.app.util.DesktopActions

/**
 * 下载登录二次校验：桌面端打开验证链接（通过系统浏览器）。
 */
@Composable
fun XunleiVerifyWebViewScreen(
    verifyUrl: String,
    deviceId: String,
    onVerifyResult: (success: Boolean, captchaToken: String) -> Unit,
    onDismiss: () -> Unit
) {
    // Back navigation ends the screen the same way as Cancel, so the caller gets only one kind of
    // exit to handle.
    BackHandler { onDismiss() }
    // Keyed on Unit, so the effect runs once per entry into composition; recompositions, including
    // a changed verifyUrl, do not reopen the browser.
    LaunchedEffect(Unit) {
        // A blank URL opens nothing, but the dialog is still shown.
        if (verifyUrl.isNotBlank()) DesktopActions.openUrl(verifyUrl)
    }
    // Confirm always reports success with an empty captcha token. Nothing here checks that
    // verification happened. Dismissing and Cancel both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onVerifyResult(true, "") }, modifier = Modifier.fillMaxWidth()) { Text("我已完成验证，继续") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        icon = { Icon(Icons.Default.Lock, contentDescription = null) },
        title = { Text("验证登录") },
        text = {
            Text(
                "已在默认浏览器打开验证页面。\n\n请完成验证后回到本应用（支持的网站会将结果发回应用），再点「我已完成验证，继续」。下载功能已在「安全」标签页内嵌。"
            )
        }
    )
}
