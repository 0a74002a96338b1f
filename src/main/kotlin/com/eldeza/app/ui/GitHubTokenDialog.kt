/*
 * Provides the pieces of the token dialog as separate composables: a title, a text body and a
 * confirm button. The caller owns the `MutableState` holders that connect them. The text field
 * writes `tokenInput` and clears `tokenError`. The confirm button reads `tokenInput`, checks the
 * token in a coroutine, and either sets `tokenError` or flips `githubHasTokenState` and closes the
 * dialog through `showGitHubTokenDialog`.
 */
package com.eldeza.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.eldeza.app.data.network.GitHubApi
import com.eldeza.app.data.network.GitHubTokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The GitHub token dialogs of the main screen: set a token (checked against the API before it is
// kept), and confirm clearing it.

@Composable
internal fun GitHubTokenDialogTitle() = Text("GitHub Token")

/**
 * Typing clears any earlier error. The error text appears under the field only while `tokenError`
 * is non-null.
 */
@Composable
internal fun GitHubTokenDialogText(
    tokenInput: MutableState<String>,
    tokenError: MutableState<String?>,
    tokenVisible: MutableState<Boolean>,
) {
    Column {
        Text("配置 Token 后可提高 GitHub 接口的访问额度。", style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(
            value = tokenInput.value,
            onValueChange = { tokenInput.value = it; tokenError.value = null },
            singleLine = true,
            label = { Text("Personal access token") },
            isError = tokenError.value != null,
            supportingText = tokenError.value?.let { { Text(it) } },
            visualTransformation = if (tokenVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { tokenVisible.value = !tokenVisible.value }) {
                    // The icon shows the action a click will take: hide while the token is
                    // visible, show while it is masked.
                    Icon(if (tokenVisible.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, contentDescription = "显示 Token")
                }
            },
        )
    }
}

@Composable
internal fun GitHubTokenDialogConfirm(
    tokenInput: MutableState<String>,
    scope: CoroutineScope,
    githubApi: GitHubApi,
    githubHasTokenState: MutableState<Boolean>,
    showGitHubTokenDialog: MutableState<Boolean>,
    tokenError: MutableState<String?>,
) {
    // Surrounding whitespace is trimmed. An empty result sets an error and starts no coroutine.
    TextButton(onClick = {
        val token = tokenInput.value.trim()
        if (token.isEmpty()) {
            tokenError.value = "请输入 Token"
            return@TextButton
        }
        scope.launch {
            // The token is kept only when GitHub accepts it; the previous one comes back otherwise.
            val previous = GitHubTokenStore.getToken()
            // `getUserLogin` takes no token, so the candidate is written to the store before the
            // check is made.
            GitHubTokenStore.setToken(token)
            // Any exception, whether a rejected token or a network failure, is treated as a failed
            // check.
            val login = runCatching { githubApi.getUserLogin() }.getOrNull()
            if (login == null) {
                // The token held before the attempt is put back, and the dialog stays open showing
                // the error.
                GitHubTokenStore.setToken(previous)
                tokenError.value = "Token 无效或网络不可用"
            } else {
                // The dialog closes only after a successful check, and the confirmation message
                // shows the returned login.
                githubHasTokenState.value = true
                showGitHubTokenDialog.value = false
                SnackbarController.show("GitHub Token 已保存（$login）")
            }
        }
    }) { Text("保存") }
}

@Composable
internal fun GitHubClearConfirmTitle() = Text("清除 GitHub Token")

/**
 * Body of the confirmation shown before the token is cleared.
 */
@Composable
internal fun GitHubClearConfirmText() = Text("清除后将以未登录身份访问 GitHub，接口额度较低。")
