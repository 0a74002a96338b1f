/*
 * Renders the 123 cloud manual token login. It points the user at the web page, asks them to copy
 * the Authorization header from a request, and saves the pasted text through saveBrowserToken. The
 * save reuses saveLoginCookie and SaveButtonLabel with a shared isSaving holder, as the cookie
 * paste form does, and calls onHide on success.
 */
package com.eldeza.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import com.eldeza.app.ui.jcef.SaveButtonLabel
import com.eldeza.app.ui.jcef.saveLoginCookie
import com.eldeza.app.util.DesktopActions
import com.eldeza.app.ui.viewmodel.Pan123AccountViewModel
import kotlinx.coroutines.launch

/**
 * 123 云盘登录：在浏览器登录 123 云盘后，把网页的登录凭据（请求头 Authorization 的 `Bearer …`，
 * 或网页存储里的 authorToken）粘贴进来，校验后保存。[onCancel] 取消登录并关闭，[onHide] 在保存成功后关闭。
 */
@Composable
fun Pan123LoginScreen(viewModel: Pan123AccountViewModel, onCancel: () -> Unit, onHide: () -> Unit) {
    var input by remember { mutableStateOf("") }
    // This is kept as a MutableState object so saveLoginCookie and SaveButtonLabel share it with
    // the buttons here.
    val isSaving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onCancel) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text("123云盘登录", style = MaterialTheme.typography.titleLarge)
        }
        // LOGIN_URL here is this file's private constant. It is separate from the same-named
        // constant in the 139 screen because each one is private to its file.
        Text("1. 在浏览器中打开 $LOGIN_URL 并登录123云盘", style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = { DesktopActions.openUrl(LOGIN_URL) }) { Text("在浏览器中打开") }
        Text(
            "2. 打开开发者工具（F12）→ 网络，复制任一 /b/api/ 请求头里的 Authorization（Bearer …），粘贴到下方",
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Bearer eyJ…") },
            minLines = 3,
            maxLines = 6,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Cancel and save are both disabled while isSaving is true, so only one save runs at a
            // time from this row.
            TextButton(onClick = onCancel, enabled = !isSaving.value) { Text("取消") }
            // The pasted text is only trimmed, so whether it carries the Bearer prefix is left to
            // saveBrowserToken to handle.
            Button(
                enabled = input.isNotBlank() && !isSaving.value,
                onClick = { scope.launch { saveLoginCookie(viewModel::saveBrowserToken, input.trim(), onHide, isSaving) } },
            ) { SaveButtonLabel(isSaving) }
        }
    }
}

/**
 * This is the page opened by the button above and named in the first instruction line.
 */
private const val LOGIN_URL = "https://yun.123pan.cn"
