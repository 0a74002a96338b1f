/*
 * Renders a Close text button that hides the GitHub token dialog by setting its shared flag to
 * false.
 */
package com.eldeza.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class GitHubTokenDialogCloseButton(
    private val showGitHubTokenDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Remembered once, so the click lambda keeps its identity across recompositions.
        val onClick = remember { { showGitHubTokenDialog.value = false } }
        TextButton(onClick = onClick) { Text("关闭") }
    }
}
