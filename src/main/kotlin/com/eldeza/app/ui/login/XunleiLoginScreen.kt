/*
 * Renders the Xunlei login flows. The main screen keeps only form fields locally and reads
 * loading, error, SMS cooldown, the verify request and the logged-in nickname from the view model.
 * It reacts to the last two through LaunchedEffects: a nickname shows a snackbar, calls
 * cancelRequest and dismisses, and a verify request is handed to onNeedVerify. The web screen
 * wraps PasteLoginContent and leaves through onBack when the paste dialog closes without a save.
 */
package com.eldeza.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.eldeza.app.ui.BackHandler
import com.eldeza.app.ui.SnackbarController
import com.eldeza.app.ui.viewmodel.XunleiAccountViewModel
import com.eldeza.app.util.DesktopActions

/** 粘贴框的占位：网页端 localStorage 里凭据 JSON 的样子。 */
internal const val XL_CREDENTIALS_JSON_TEMPLATE =
    """{"token_type":"Bearer","access_token":"…","refresh_token":"…","expires_in":7200,"sub":"…"}"""

/**
 * 迅雷网盘登录：账号密码或手机短信验证码（重发有 60 秒冷却）。需要网页人机验证时交给
 * [onNeedVerify]（验证地址, 设备 id），验证完成后由验证页调用 `retryLoginAfterVerify`；
 * [onWebLogin] 转到网页凭据登录。登录成功后提示昵称并 [onDismiss]。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun XunleiLoginScreen(
    viewModel: XunleiAccountViewModel,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
    onNeedVerify: (url: String, deviceId: String) -> Unit,
    onWebLogin: () -> Unit,
) {
    // Field state is local and survives tab switches, so text typed in either form is kept when
    // switching.
    var smsMode by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // The system back action and the top bar arrow both call onBack.
    BackHandler { onBack() }
    // This is keyed on the nickname, so it runs when the view model reports a login; cancelRequest
    // runs before onDismiss.
    LaunchedEffect(viewModel.loggedInNickname) {
        viewModel.loggedInNickname?.let { SnackbarController.show("登录成功：$it"); viewModel.cancelRequest(); onDismiss() }
    }
    // The request is taken once it is handed on, so coming back from the verify page doesn't open it again.
    LaunchedEffect(viewModel.verifyRequest) { viewModel.verifyRequest?.let { (url, deviceId) -> viewModel.cancelRequest(); onNeedVerify(url, deviceId) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("登录迅雷网盘") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回") } },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TabRow(selectedTabIndex = if (smsMode) 1 else 0) {
                Tab(selected = !smsMode, onClick = { smsMode = false }, text = { Text("账号密码") })
                Tab(selected = smsMode, onClick = { smsMode = true }, text = { Text("短信验证码") })
            }
            if (!smsMode) {
                OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("手机号 / 邮箱 / 账号") })
                OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("密码") },
                    visualTransformation = PasswordVisualTransformation())
            } else {
                // Only digits are kept, at most 11 of them; for example, pasting 138-0013-8000x
                // leaves 13800138000.
                OutlinedTextField(phone, { phone = it.filter(Char::isDigit).take(11) }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("手机号") })
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The code field keeps at most 6 digits, and non-digits are dropped.
                    OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) }, Modifier.weight(1f), singleLine = true, label = { Text("验证码") })
                    val cooldown = viewModel.smsCooldownSeconds
                    // Sending needs exactly 11 digits, a zero cooldown and no request in flight.
                    // The view model counts the cooldown down, and the label shows the seconds
                    // left.
                    OutlinedButton(onClick = { viewModel.sendSmsCode(phone) }, enabled = phone.length == 11 && cooldown == 0 && !viewModel.isLoading) {
                        Text(if (cooldown > 0) "${cooldown}s 后重发" else "获取验证码")
                    }
                }
            }
            // The error comes from the view model, so it stays across tab switches until the view
            // model changes it.
            viewModel.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // SMS login only needs a non-blank phone and code, looser than the send button's
            // 11-digit rule. In password mode the password check is isNotEmpty.
            Button(
                onClick = { if (smsMode) viewModel.loginWithSms(phone, code) else viewModel.loginWithPassword(username, password) },
                enabled = !viewModel.isLoading && if (smsMode) phone.isNotBlank() && code.isNotBlank() else username.isNotBlank() && password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // While the view model reports loading, the label is replaced by a small spinner.
                if (viewModel.isLoading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("登录")
            }
            TextButton(onClick = onWebLogin, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("使用网页登录凭据") }
        }
    }
}

/**
 * 迅雷网页登录：在浏览器登录 pan.xunlei.com 后粘贴 localStorage 里的凭据 JSON（[PasteLoginContent]）。
 * [onBack] 回到账号密码登录，保存成功后 [onDismiss]。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun XunleiWebLoginScreen(viewModel: XunleiAccountViewModel, onBack: () -> Unit, onDismiss: () -> Unit) {
    // pasteDialog starts true, so the paste content opens at once; saved marks a successful save.
    val pasteInput = remember { mutableStateOf("") }
    val pasteDialog = remember { mutableStateOf(true) }
    val savingManual = remember { mutableStateOf(false) }
    val saved = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    BackHandler { onBack() }
    // When the dialog flag turns false without a save, the screen leaves through onBack. After a
    // save, saved is already true, so only onDismiss runs.
    LaunchedEffect(pasteDialog.value) { if (!pasteDialog.value && !saved.value) onBack() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("网页凭据登录") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回") } },
                actions = { TextButton(onClick = { DesktopActions.openUrl("https://pan.xunlei.com/") }) { Text("打开网页版") } },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // PasteLoginContent returns a composable lambda that is invoked right away. Its
            // success callback sets saved before onDismiss, so the effect above does not also call
            // onBack.
            PasteLoginContent(pasteInput, pasteDialog, savingManual, viewModel, { saved.value = true; onDismiss() }, scope)()
        }
    }
}
