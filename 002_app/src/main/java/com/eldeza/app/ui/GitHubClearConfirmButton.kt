/*
 * Confirm button for the GitHub clear dialog; a click only sets the shared showGitHubClearConfirm
 * flag to false.
 */
package com.eldeza.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Button of the GitHub clear confirmation dialog; closes the dialog.
 */
internal class GitHubClearConfirmButton(private val showGitHubClearConfirm: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
    // The flag is a MutableState, so this write causes recomposition of any composable that reads
    // it.
    TextButton(
                onClick = { showGitHubClearConfirm.value = false },
                content = { Text("确定") },
            )
    }
}
