/*
 * Shows a filled "back" arrow icon with a spoken label.
 */
package com.eldeza.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object DebugBackIcon {
    @Composable
    fun Content() {
      // The AutoMirrored icon flips in right-to-left layouts, and with no tint it takes the
      // current content color.
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
      )
    }
}
