/*
 * Draws a full-width progress bar for a subtask row, filled to fraction and padded 6dp above. The
 * bar uses the theme's error color when task.status is 4 and the primary color otherwise, over a
 * surfaceContainerHighest track.
 */
package com.eldeza.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.db.DownloadTaskEntity

@Composable
internal fun AnimatedVisibilityScope.DownloadSubTaskRowProgress(fraction: Float, task: DownloadTaskEntity) {
    // Material 3 reads progress through a lambda and clamps it to 0..1, so a fraction of 0.25
    // fills a quarter of the width.
    LinearProgressIndicator(
        progress = { fraction },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        // Status 4 is shown in the error color.
        color = if (task.status == 4) {
            MaterialTheme.colorScheme.error
        } else {
            MaterialTheme.colorScheme.primary
        },
        trackColor = MaterialTheme.colorScheme.surfaceContainerHighest,
    )
}
