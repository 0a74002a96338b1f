/*
 * Shows an outlined play-arrow icon labelled "continue", tinted with the theme's primary color
 * like the pause icon.
 */
package com.eldeza.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object DebugResumeIcon {
    @Composable
    fun Content() {
      // Uses the same primary tint as DebugPauseIcon, so the two icons look alike when one
      // replaces the other.
      Icon(
        imageVector = Icons.Outlined.PlayArrow,
        contentDescription = "继续",
        tint = MaterialTheme.colorScheme.primary,
      )
    }
}
