/*
 * Draws the GitHub account card in a lazy grid cell, picking tap actions by token presence.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DriveScreenGitHubItem(
    private val github: DriveAccount,
    private val githubHasToken: Boolean,
    private val onGitHubBrowseHome: () -> Unit,
    private val onGitHubTokenClick: () -> Unit,
    private val showGitHubSheet: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(
        item: LazyGridItemScope
    ) {
            // With a token, a tap browses home and a long press raises showGitHubSheet; without
            // one, a tap requests a token and onLongClick gets null.
            DriveAccountCard(
                account = github,
                onClick = if (githubHasToken) onGitHubBrowseHome else onGitHubTokenClick,
                onLongClick = if (githubHasToken) { { showGitHubSheet.value = true } } else null
            )
    }
}
