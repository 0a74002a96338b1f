/*
 * Draws the theme screen's back arrow button and calls the supplied onBack when it is tapped.
 */
package com.eldeza.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * 主题屏返回按钮。
 */
internal class ThemeBackButtonContent(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The auto-mirrored arrow flips direction in right-to-left layouts, so it points the right
        // way in either reading direction.
        IconButton(
            onClick = onBack,
            content = {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            },
        )
    }
}
