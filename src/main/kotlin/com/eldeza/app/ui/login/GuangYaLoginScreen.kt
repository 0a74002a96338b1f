/*
 * Renders the GuangYa login screen, with password and SMS-code tabs on one Scaffold. Form state
 * lives in remembered MutableState holders, and several are passed whole to small helper classes
 * (back button, tutorial button, password toggle, submit label and the two login submitters) so
 * they share that state. The SMS flow needs a set order. Sending a code stores the challenge's
 * verificationId and isExistingUser and starts a 60-second cooldown, and submit stays disabled
 * until a verificationId exists.
 */
package com.eldeza.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.eldeza.app.ui.viewmodel.GuangYaAccountViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 光鸭云盘登录：账号密码，或手机号短信验证码（未注册的手机号即注册）。登录成功后 [onLoginSuccess]，
 * 返回按钮 [onBack]（保存或发码中不可返回）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuangYaLoginScreen(
    guangyaAccountViewModel: GuangYaAccountViewModel,
    onLoginSuccess: () -> Unit,
    onBack: () -> Unit,
) {
    val vm = guangyaAccountViewModel
    val scope = rememberCoroutineScope()
    val isSaving = remember { mutableStateOf(false) }
    val isSendingSms = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val account = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val phone = remember { mutableStateOf("") }
    val verificationId = remember { mutableStateOf("") }
    val smsCode = remember { mutableStateOf("") }
    val isExistingUser = remember { mutableStateOf(true) }
    val showTutorial = remember { mutableStateOf(false) }
    var smsMode by remember { mutableStateOf(false) }
    // This counts down one step per second. Each change of cooldown restarts the effect, which
    // waits a second and decrements it, so 60 becomes 59, 58, and so on down to 0, where the body
    // does nothing and the countdown stops.
    var cooldown by remember { mutableIntStateOf(0) }
    LaunchedEffect(cooldown) { if (cooldown > 0) { delay(1000); cooldown-- } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("登录光鸭云盘") },
                navigationIcon = { GuangYaBackButton(onBack, isSaving, isSendingSms).Render() },
                actions = { with(GuangYaTutorialButton(showTutorial, isSaving, isSendingSms)) { Render() } },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TabRow(selectedTabIndex = if (smsMode) 1 else 0) {
                // Switching tabs clears the error but keeps every field, including any
                // verificationId, so returning to the SMS tab can still submit.
                Tab(selected = !smsMode, onClick = { smsMode = false; error.value = null }, text = { Text("密码登录") })
                Tab(selected = smsMode, onClick = { smsMode = true; error.value = null }, text = { Text("短信登录") })
            }
            if (!smsMode) {
                OutlinedTextField(account.value, { account.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("手机号 / 账号") })
                OutlinedTextField(
                    password.value, { password.value = it }, Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("密码") },
                    visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = { GuangYaPasswordToggle(passwordVisible).Render() },
                )
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        phone.value, { phone.value = it }, Modifier.weight(1f),
                        singleLine = true,
                        label = { Text("手机号") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                    // The button is enabled only with no running cooldown, no send in flight and a
                    // non-blank phone. Right after a successful send, cooldown is 60, so the
                    // button reads 60s and stays disabled.
                    OutlinedButton(
                        enabled = cooldown == 0 && !isSendingSms.value && phone.value.isNotBlank(),
                        onClick = {
                            scope.launch {
                                // The old error is cleared before the request so it does not sit
                                // beside a new attempt, and isSendingSms is cleared once
                                // sendSmsCode returns.
                                isSendingSms.value = true
                                error.value = null
                                // A non-null challenge counts as success. Otherwise the err part
                                // goes to the error line.
                                val (challenge, err) = vm.sendSmsCode(phone.value.trim())
                                isSendingSms.value = false
                                if (challenge != null) {
                                    verificationId.value = challenge.verificationId
                                    isExistingUser.value = challenge.isExistingUser
                                    // The cooldown starts only after a successful send, so a
                                    // failed request can be retried at once.
                                    cooldown = 60
                                } else {
                                    error.value = err
                                }
                            }
                        },
                        modifier = Modifier.padding(top = 8.dp),
                    ) { Text(if (cooldown > 0) "${cooldown}s" else "获取验证码") }
                }
                OutlinedTextField(smsCode.value, { smsCode.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("短信验证码") })
                // The not-registered hint shows only after a code was sent and the challenge
                // marked the user as new; isExistingUser starts true, so nothing shows before
                // that.
                if (verificationId.value.isNotEmpty() && !isExistingUser.value) {
                    Text("该手机号尚未注册，登录即注册光鸭账号", style = MaterialTheme.typography.bodySmall)
                }
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // SMS mode needs a verificationId from an earlier send plus a non-blank code. Password
            // mode needs a non-blank account, but the password check is isNotEmpty, so a password
            // of only spaces still counts.
            val ready = if (smsMode) verificationId.value.isNotEmpty() && smsCode.value.isNotBlank() else account.value.isNotBlank() && password.value.isNotEmpty()
            Button(
                onClick = {
                    scope.launch {
                        if (smsMode) {
                            // Each click builds a fresh submitter over the same state holders, so
                            // it works with the values current at click time.
                            GuangYaSmsLogin(vm, onLoginSuccess, isSaving, error, phone, verificationId, smsCode, isExistingUser).submit()
                        } else {
                            GuangYaPasswordLogin(vm, onLoginSuccess, isSaving, error, account, password).submit()
                        }
                    }
                },
                enabled = ready && !isSaving.value,
                modifier = Modifier.fillMaxWidth(),
            ) { with(GuangYaSubmitLabel(isSaving)) { Render() } }
        }
    }
    // The tutorial dialog sits outside the Scaffold and is driven by showTutorial, which the
    // tutorial button also receives; both close paths set it back to false.
    if (showTutorial.value) {
        AlertDialog(
            onDismissRequest = { showTutorial.value = false },
            title = { Text("登录说明") },
            text = { Text("已有光鸭账号可用手机号或账号加密码登录；也可用手机号接收短信验证码登录，未注册的手机号会自动注册。登录信息只保存在本机。") },
            confirmButton = { TextButton(onClick = { showTutorial.value = false }) { Text("知道了") } },
        )
    }
}
