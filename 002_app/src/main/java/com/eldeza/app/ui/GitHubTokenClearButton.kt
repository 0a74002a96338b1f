/*
 * Renders the button that confirms clearing the stored GitHub token, then updates the token flag,
 * closes the confirm dialog and shows a snackbar.
 */
package com.eldeza.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eldeza.app.data.network.GitHubTokenStore

private class GitHubTokenClearButton(
    private val githubHasTokenState: MutableState<Boolean>,
    private val showGitHubClearConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Remembered without keys, so the lambda from the first composition is reused; the token
        // is cleared before the UI flags change.
        val onClick = remember {
            {
                GitHubTokenStore.setToken(null)
                githubHasTokenState.value = false
                showGitHubClearConfirm.value = false
                SnackbarController.show("已清除 GitHub Token")
            }
        }
        TextButton(onClick = onClick) { Text("清除") }
    }
}
