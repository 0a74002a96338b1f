/*
 * Renders the body of one announcement inside a lazy list item. When the content is null or blank,
 * a muted placeholder line is shown. Otherwise the text is rendered as Markdown, using the
 * typography passed in and GitHubMarkdownImageTransformer for embedded images.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.model.DefaultMarkdownTypography
import com.eldeza.app.data.announcement.AnnouncementApi
import com.eldeza.app.ui.components.GitHubMarkdownImageTransformer

internal class AnnouncementBodyItem(
    private val item: AnnouncementApi.Announcement,
    private val typography: DefaultMarkdownTypography
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val content = item.content
        // isNullOrBlank sends null, empty and whitespace-only content to the placeholder, so
        // Markdown never gets empty input.
        if (content.isNullOrBlank()) {
            Text(
                text = "（本条公告没有正文）",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            // Past the blank check, content is smart-cast to non-null String.
            Markdown(
                content = content,
                typography = typography,
                imageTransformer = GitHubMarkdownImageTransformer
            )
        }
    }
}
