/*
 * Shows a GitHub badge for a shared file only when the view model holds a non-blank badge string
 * under that file's fid.
 */
package com.eldeza.app.ui.screens

import androidx.compose.runtime.Composable

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.ResolveViewModel

@Composable
internal fun ShareFileBadge(viewModel: ResolveViewModel, file: ShareFile) {
    run {
        val badge = viewModel.githubBadges[file.fid]
        if (!badge.isNullOrBlank()) GitHubBadge(badge)
    }
}
