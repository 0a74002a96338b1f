/*
 * Lays out a task card's body as a column: an optional live-speed line, a full-width progress bar,
 * then 8dp of trailing space. The speed line uses DownloadStats, and the bar's color follows
 * task.status the same way as the subtask row's bar.
 */
package com.eldeza.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.download.DownloadStats

@Composable
internal fun AnimatedVisibilityScope.DownloadTaskCardContent(
    isDownloading: Boolean,
    stats: DownloadStats?,
    fraction: Float,
    task: DownloadTaskEntity,
) {
    Column {
        // All three checks must pass: null stats skips the line, and a speed of 0 hides it even
        // while downloading, so only the bar shows.
        if (isDownloading && stats != null && stats.speed > 0L) {
            // Segments are joined with middle dots, for example formatted speed, then " · 剩余 "
            // plus the formatted remainMillis, then " · 4 线程" when chunkCount is 4.
            Text(
                text = formatSpeed(stats.speed) +
                    " · 剩余 ${formatRemain(stats.remainMillis)}" +
                    " · ${stats.chunkCount} 线程",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
            )
            // This spacer sits inside the if, so the bar moves up to the top of the column when
            // the speed line is hidden.
            Spacer(Modifier.height(6.dp))
        }
        LinearProgressIndicator(
            progress = { fraction },
            modifier = Modifier.fillMaxWidth(),
            // Status 4 is shown in the error color.
            color = if (task.status == 4) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.primary
            },
            trackColor = MaterialTheme.colorScheme.surfaceContainerHighest,
        )
        // Unlike the subtask bar, this bar has no top padding; the spacing comes from this
        // trailing spacer instead.
        Spacer(Modifier.height(8.dp))
    }
}
