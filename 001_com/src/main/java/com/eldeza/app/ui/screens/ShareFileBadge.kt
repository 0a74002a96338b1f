package com.eldeza.app.ui.screens

import androidx.compose.runtime.Composable

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.ResolveViewModel

private class ShareFileBadge(private val viewModel: ResolveViewModel) : @Composable (ShareFile) -> Unit {
    @Composable
    override fun invoke(file: ShareFile) {
        // Badges are keyed by fid; a missing or blank entry shows no badge.
        val badge = viewModel.githubBadges[file.fid]
        if (!badge.isNullOrBlank()) GitHubBadge(badge)
    }
}
