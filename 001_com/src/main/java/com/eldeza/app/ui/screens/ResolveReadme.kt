/*
 * Renders a repository README under a divider and a label. It draws nothing when the readme text
 * is blank or null, or when the owner, repository name or default branch is missing. The text is
 * preprocessed with those repository fields and a dark or light flag, and the result is cached. It
 * is then handed to the Markdown renderer with the GitHubMarkdownImageTransformer object. That
 * object's mirror prefix is refreshed from GitHubMirror on each composition before rendering.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mikepenz.markdown.m3.Markdown
import com.eldeza.app.data.network.GitHubMirror
import com.eldeza.app.ui.components.GitHubMarkdownImageTransformer
import com.eldeza.app.ui.theme.ThemeController
import com.eldeza.app.ui.theme.compactMarkdownTypography
import com.eldeza.app.ui.viewmodel.ResolveViewModel
import com.eldeza.app.util.WindowsTitleBar

@Composable
internal fun ResolveReadme(viewModel: ResolveViewModel) {
    run {
        val readme = viewModel.githubReadme
        val repoOwner = viewModel.githubRepoOwner
        val repoName = viewModel.githubRepoName
        val branch = viewModel.githubDefaultBranch
        // Because run is inline, this return exits the whole composable, so the divider and label
        // are also skipped when any value is missing.
        if (readme.isNullOrBlank() || repoOwner == null || repoName == null || branch == null) return
        Column(
            modifier = Modifier.padding(top = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A full-width 1dp box in outlineVariant serves as the divider line above the label.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(MaterialTheme.colorScheme.outlineVariant)
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                "README",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.height(4.dp))
            // 根据主题设置决定深浅：1 为浅色，2 为深色，其余跟随系统（Windows 上读取系统设置）。
            val systemIsDark = isSystemInDarkTheme()
            // For example, darkMode 2 forces dark even on a light system, while 0 on Windows uses
            // the Windows setting instead of systemIsDark.
            val useDark = when (ThemeController.darkMode) {
                1 -> false
                2 -> true
                else -> if (WindowsTitleBar.isWindows()) WindowsTitleBar.systemIsDarkMode() else systemIsDark
            }
            // Preprocessing reruns only when the readme, a repository field or the dark flag
            // changes, so switching themes produces new processed content.
            val processed = remember(readme, repoOwner, repoName, branch, useDark) {
                GitHubMarkdownImageTransformer.preprocessReadme(readme, repoOwner, repoName, branch, useDark)
            }
            // 镜像前缀同步到全局单例
            GitHubMarkdownImageTransformer.setMirrorPrefix(GitHubMirror.activePrefix())

            // This has no remember keys, so the typography is built once and reused across
            // recompositions.
            val typography = remember { compactMarkdownTypography() }
            // The transformer object itself is passed, so the prefix just set on it applies here.
            Markdown(
                content = processed,
                typography = typography,
                imageTransformer = GitHubMarkdownImageTransformer,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }
    }
}
