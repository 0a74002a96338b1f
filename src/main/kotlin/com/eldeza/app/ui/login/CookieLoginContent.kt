/*
 * Renders the manual cookie-import form: a back row, optional benefit text, steps to open the
 * login page in the system browser and copy a Cookie header, a text field, a clipboard paste
 * button, and cancel/save buttons. Saving runs saveLoginCookie in this composable's coroutine
 * scope. It passes the caller's save function, the trimmed input, onSuccess and the isSaving
 * holder, which SaveButtonLabel also reads.
 */
package com.eldeza.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldeza.app.ui.SnackbarController
import com.eldeza.app.ui.jcef.SaveButtonLabel
import com.eldeza.app.ui.jcef.saveLoginCookie
import com.eldeza.app.util.DesktopActions
import kotlinx.coroutines.launch

/**
 * 手动导入 Cookie：在系统浏览器打开 [loginUrl] 登录 [platform]，把 Cookie 粘贴进来，
 * 交给 [onSaveCookie] 校验保存，成功后调用 [onSuccess]。内嵌浏览器不可用时也走这里。
 */
@Composable
fun CookieLoginContent(
    title: String,
    loginUrl: String,
    platform: String,
    requiredCookieText: String,
    loginBenefit: String,
    onSaveCookie: suspend (String) -> Boolean,
    onCancel: () -> Unit,
    onSuccess: () -> Unit,
) {
    var input by remember { mutableStateOf("") }
    // This is held as a MutableState object rather than a delegated var because it is passed whole
    // to saveLoginCookie and SaveButtonLabel, so they share the same flag as the buttons here.
    val isSaving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onCancel) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text(title, style = MaterialTheme.typography.titleLarge)
        }
        // Every caller in these files passes an empty string, so this line appears only for a
        // caller that supplies text.
        if (loginBenefit.isNotBlank()) {
            Text(loginBenefit, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
        }
        Text("1. 在浏览器中打开 $loginUrl 并登录$platform", style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = { DesktopActions.openUrl(loginUrl) }) { Text("在浏览器中打开") }
        Text(
            "2. 打开开发者工具（F12）→ 网络，复制任一请求头里的 Cookie（需$requiredCookieText），粘贴到下方",
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("name1=value1; name2=value2; …") },
            minLines = 4,
            maxLines = 8,
        )
        // A null clipboard is treated as empty. A blank clipboard leaves the current input
        // untouched and shows a snackbar instead of clearing the field.
        TextButton(onClick = {
            val clip = DesktopActions.readClipboard().orEmpty()
            if (clip.isNotBlank()) input = clip else SnackbarController.show("剪贴板为空")
        }) { Text("从剪贴板粘贴") }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // Cancel and save are both disabled while isSaving is true, so only one save runs at a
            // time from this row.
            TextButton(onClick = onCancel, enabled = !isSaving.value) { Text("取消") }
            // The input is trimmed before saving, so surrounding spaces or newlines from a paste
            // do not reach onSaveCookie.
            Button(
                enabled = input.isNotBlank() && !isSaving.value,
                onClick = { scope.launch { saveLoginCookie(onSaveCookie, input.trim(), onSuccess, isSaving) } },
            ) { SaveButtonLabel(isSaving) }
        }
    }
}
