/*
 * Shows an outlined "pause" icon, labelled for accessibility and tinted with the theme's primary
 * color.
 */
package com.eldeza.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object DebugPauseIcon {
    @Composable
    fun Content() {
      // The tint is read from MaterialTheme at composition, so it follows the surrounding theme,
      // including dark mode.
      Icon(
        imageVector = Icons.Outlined.Pause,
        contentDescription = "暂停",
        tint = MaterialTheme.colorScheme.primary,
      )
    }
}
