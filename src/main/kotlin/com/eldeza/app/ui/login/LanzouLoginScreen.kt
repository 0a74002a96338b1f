/*
 * Builds the Lanzou and iLanzou login screens. Lanzou switches among three modes held in one Int:
 * a password form, the embedded-browser cookie pane and the manual cookie paste form. Cancelling
 * either cookie route returns to the password form rather than closing. iLanzou shows only the
 * password form. The shared form calls the given suspend login function and, on success, shows a
 * snackbar and calls onAccountAdded; on failure it shows the failure's message.
 */
package com.eldeza.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.eldeza.app.ui.SnackbarController
import com.eldeza.app.ui.jcef.JcefLoginPane
import com.eldeza.app.ui.viewmodel.ILanzouAccountViewModel
import com.eldeza.app.ui.viewmodel.LanzouAccountViewModel
import kotlinx.coroutines.launch

/**
 * 蓝奏云登录：账号密码，或改用网页登录读取 Cookie（内嵌浏览器不可用时手动粘贴 Cookie）。
 * [onDismiss] 取消添加并关闭，[onAccountAdded] 登录成功后关闭。
 */
@Composable
fun LanzouLoginScreen(viewModel: LanzouAccountViewModel, onDismiss: () -> Unit, onAccountAdded: () -> Unit) {
    // The pane's switch callback moves 1 to 2, and any value other than 0 or 1 lands on the paste
    // form through the else branch.
    var mode by remember { mutableStateOf(0) } // 0 账号密码，1 网页登录，2 粘贴 Cookie
    when (mode) {
        // The trailing lambda fills the form's extra slot below the buttons; here it offers the
        // jump to web login.
        0 -> PasswordLogin("蓝奏云", viewModel::login, onDismiss, onAccountAdded) {
            TextButton(onClick = { mode = 1 }) { Text("改用网页登录（Cookie）") }
        }
        // Both cookie routes use the same page and the phpdisk_info cookie name and save through
        // saveCookie, while the password form goes through login.
        1 -> JcefLoginPane(
            loginUrl = "https://pc.woozooo.com/mydisk.php",
            cookieDomains = listOf("woozooo.com"),
            sessionCookieNames = listOf("phpdisk_info"),
            platform = "蓝奏云",
            onSaveCookie = viewModel::saveCookie,
            onCancel = { mode = 0 },
            onSuccess = onAccountAdded,
            onSwitchToManual = { mode = 2 },
        )
        else -> CookieLoginContent(
            title = "蓝奏云登录",
            loginUrl = "https://pc.woozooo.com/mydisk.php",
            platform = "蓝奏云",
            requiredCookieText = "包含 phpdisk_info 的完整 Cookie",
            loginBenefit = "",
            onSaveCookie = viewModel::saveCookie,
            onCancel = { mode = 0 },
            onSuccess = onAccountAdded,
        )
    }
}

/** 蓝奏云优享版登录：账号密码。 */
@Composable
fun ILanzouLoginScreen(viewModel: ILanzouAccountViewModel, onDismiss: () -> Unit, onAccountAdded: () -> Unit) =
    PasswordLogin("蓝奏云优享版", viewModel::login, onDismiss, onAccountAdded) {}

/** 账号密码登录表单：失败时显示服务端的说明。 */
@Composable
private fun PasswordLogin(
    platform: String,
    login: suspend (String, String) -> Result<*>,
    onDismiss: () -> Unit,
    onAccountAdded: () -> Unit,
    extra: @Composable () -> Unit,
) {
    // The form keeps its own state, so each use starts empty, and editing either field clears the
    // shown error.
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("${platform}登录", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(account, { account = it; error = null }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("账号 / 手机号") })
        OutlinedTextField(
            password, { password = it; error = null }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("密码") },
            visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // busy is set in the click handler before launching, so the button turns disabled even
            // before the login call starts.
            Button(enabled = !busy && account.isNotBlank() && password.isNotBlank(), onClick = {
                busy = true
                scope.launch {
                    // Only the account is trimmed; the password is sent as typed. A failure with
                    // no message falls back to a generic text.
                    login(account.trim(), password).onSuccess {
                        SnackbarController.show("${platform}登录成功")
                        onAccountAdded()
                    }.onFailure { error = it.message ?: "登录失败" }
                    // busy is cleared after either outcome, including after onAccountAdded has
                    // run.
                    busy = false
                }
            }) { Text(if (busy) "登录中…" else "登录") }
            TextButton(onClick = onDismiss) { Text("取消") }
        }
        // extra is drawn after the buttons; iLanzou passes an empty lambda, so nothing appears
        // there.
        extra()
    }
}
