/*
 * Renders the body of a dialog where the user pastes a login credential as JSON and saves it.
 * Three MutableState objects owned by the caller hold the shared state: the input text, whether
 * the dialog is shown, and a saving flag. invoke reads and writes these states, so the caller's UI
 * recomposes when they change. Text arrives either by typing or from the clipboard button. The
 * save button launches a coroutine in the supplied scope and passes the same states, the view
 * model and onSaved to saveManualWebCredential.
 */
package com.eldeza.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldeza.app.ui.SnackbarController
import com.eldeza.app.ui.viewmodel.XunleiAccountViewModel
import com.eldeza.app.util.DesktopActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 手动粘贴登录凭据内容（Composable lambda）。
 *
 * @param pasteInput JSON 凭据输入状态
 * @param pasteDialog 对话框显隐状态
 * @param savingManual 保存中状态
 * @param viewModel 迅雷账号 ViewModel
 * @param onSaved 保存成功回调
 * @param scope 启动保存协程的作用域
 */
internal class PasteLoginContent(
    private val pasteInput: MutableState<String>,
    private val pasteDialog: MutableState<Boolean>,
    private val savingManual: MutableState<Boolean>,
    private val viewModel: XunleiAccountViewModel,
    private val onSaved: () -> Unit,
    private val scope: CoroutineScope,
) {

    /**
     * 构建手动粘贴登录内容。
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The content description is null, so accessibility services treat the icon as
            // decorative.
            Icon(Icons.Outlined.ContentPaste, contentDescription = null)
            Spacer(Modifier.height(12.dp))
            Text("手动粘贴登录凭据", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            Text(
                text = "在电脑浏览器登录 pan.xunlei.com 后，从开发者工具复制 " +
                    "localStorage 中 credentials_YOUR_CLIENT_ID 的值（整段 JSON 即可）",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            // Every edit is written straight into pasteInput, so canSave below is recomputed on
            // each keystroke. The field's height stays between 4 and 8 visible lines.
            OutlinedTextField(
                value = pasteInput.value,
                onValueChange = { pasteInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(XL_CREDENTIALS_JSON_TEMPLATE) },
                minLines = 4,
                maxLines = 8,
            )
            // A null clipboard read becomes an empty string. Null, empty and whitespace-only
            // clipboards therefore all show the snackbar and leave the current input unchanged.
            TextButton(onClick = {
                val clip = DesktopActions.readClipboard().orEmpty()
                if (clip.isNotBlank()) {
                    pasteInput.value = clip
                } else {
                    SnackbarController.show("剪贴板为空")
                }
            }) { Text("从剪贴板粘贴") }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel is disabled while saving, and the click handler checks the flag again.
                // The dialog cannot be dismissed from here during a save.
                TextButton(
                    onClick = { if (!savingManual.value) pasteDialog.value = false },
                    enabled = !savingManual.value,
                ) { Text("取消") }
                Spacer(Modifier.size(8.dp))
                // For example, input "   " gives false, and "{...}" with savingManual false gives
                // true. While savingManual is true the button stays disabled, so it cannot start a
                // second save.
                val canSave = pasteInput.value.isNotBlank() && !savingManual.value
                Button(
                    onClick = remember(scope, viewModel, onSaved) {
                        {
                            scope.launch {
                                saveManualWebCredential(
                                    viewModel = viewModel,
                                    onSaved = onSaved,
                                    savingManual = savingManual,
                                    pasteInput = pasteInput,
                                    pasteDialog = pasteDialog,
                                )
                            }
                        }
                    },
                    enabled = canSave,
                    content = { SaveButtonContent(savingManual) },
                )
            }
        }
    }
}
