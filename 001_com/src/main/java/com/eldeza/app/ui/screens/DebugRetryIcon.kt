/*
 * Shows an outlined refresh icon labelled "retry", tinted with the theme's error color.
 */
package com.eldeza.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object DebugRetryIcon {
    @Composable
    fun Content() {
      // The error tint sets this icon apart from the primary-tinted pause and resume icons.
      Icon(
        imageVector = Icons.Outlined.Refresh,
        contentDescription = "重试",
        tint = MaterialTheme.colorScheme.error,
      )
    }
}
