/*
 * Shows a one-line status badge for a folder download group, choosing its text and colour from the
 * done, merging and fraction values passed in.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class FolderDownloadGroupLabel(
    private val done: Boolean,
    private val merging: Boolean,
    private val fraction: Float,
) {
    @Composable
    operator fun invoke() {
        // Done takes priority over merging, and the percentage is shown only when neither holds;
        // toInt truncates, so fraction 0.456 gives 45.6 and then "45%".
        val txt =
            when {
                done -> "已完成"
                merging -> "合并中"
                else -> "${(fraction * 100).toInt()}%"
            }
        Text(
            txt,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            color = if (done) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
