/*
 * Provides two small Compose pieces: a one-line label pill drawn in the secondary container
 * colours, and a full-width clickable card that sums up a BookmarkEntity in a title line and a
 * metadata line, calling onClick when tapped.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.db.BookmarkEntity

/** GitHub 文件行上的小标签（如提交时间）。 */
@Composable
fun GitHubBadge(text: String) {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        // maxLines = 1 keeps the pill to a single row; no overflow is set, so longer text is
        // clipped rather than ellipsised.
        Text(text, style = MaterialTheme.typography.labelSmall, maxLines = 1, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
    }
}

/** 解析页的收藏快捷入口：标题（无标题时显示链接）与分类。 */
@Composable
fun HomeShortcutTile(bookmark: BookmarkEntity, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            // A blank title falls back to the bookmark's link, and anything too long is cut with
            // an ellipsis on one line.
            Text(
                bookmark.title.ifBlank { bookmark.link },
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank parts are dropped before joining, so platform "github" with category "" shows
            // just "github"; when both are blank the line is an empty string.
            Text(
                listOf(bookmark.platform, bookmark.category).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
    }
}
