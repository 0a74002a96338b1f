/*
 * Renders a red text button that wipes the saved GitHub token and then syncs the caller's UI
 * state. The token flag becomes false, the confirm dialog closes, and a snackbar reports the
 * result.
 */
package com.eldeza.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.data.network.GitHubTokenStore

/**
 * 清除 GitHub Token 按钮：清空已保存的 Token，更新状态并提示
 */
@Composable
fun ClearGitHubTokenButton(
    githubHasTokenState: MutableState<Boolean>,
    showGitHubClearConfirm: MutableState<Boolean>
) {
    // The caller owns both state holders and this button only writes them, so the flag changes
    // show up on the next recomposition.
    TextButton(
        onClick = {
            GitHubTokenStore.setToken(null)
            githubHasTokenState.value = false
            showGitHubClearConfirm.value = false
            SnackbarController.show("已清除 GitHub Token")
        },
        content = {
            Text("清除", color = MaterialTheme.colorScheme.error)
        }
    )
}
