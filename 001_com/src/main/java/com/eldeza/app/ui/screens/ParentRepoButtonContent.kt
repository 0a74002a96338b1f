/*
 * Shows a small text button labelled with the GitHub parent repository name from ResolveViewModel,
 * and asks the view model to open that repository when pressed.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.eldeza.app.ui.viewmodel.ResolveViewModel

@Composable
internal fun ParentRepoButtonContent(viewModel: ResolveViewModel) {
    run {
        // Reading the value once into a local lets the null check smart-cast it and keeps the
        // label on that same value; when it is null, nothing is drawn.
        val githubParentFullName = viewModel.githubParentFullName
        if (githubParentFullName != null) {
            TextButton(
                onClick = { viewModel.openGitHubParentRepo() },
                contentPadding = PaddingValues(vertical = 4.dp)
            ) {
                Text(
                    text = "forked from $githubParentFullName",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
