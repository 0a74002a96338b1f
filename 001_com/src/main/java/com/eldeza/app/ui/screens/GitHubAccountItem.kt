/*
 * Shows the GitHub account card in a lazy grid, with the tap and long-press actions chosen by
 * whether a token exists.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyGridItemScope.GitHubAccountItem(
    account: DriveAccount,
    githubHasToken: Boolean,
    onGitHubBrowseHome: () -> Unit,
    onGitHubTokenClick: () -> Unit,
    showGitHubSheet: MutableState<Boolean>,
) {
    DriveAccountCard(
        account = account,
        onClick = if (githubHasToken) onGitHubBrowseHome else onGitHubTokenClick,
        onLongClick = if (githubHasToken) {
            // With a token, a long press sets the shared flag that shows the GitHub sheet; without
            // one, null leaves the card with no long-press action.
            remember { { showGitHubSheet.value = true } }
        } else null,
    )
}
