/*
 * Renders a small caption under the color mode setting, choosing its text from the effective color
 * mode given at construction.
 */
package com.eldeza.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 颜色模式描述。
 */
internal class ColorModeLabelContent(
    private val effectiveColorMode: Int,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Mode 2 selects the custom-color caption. Any other value, including values not handled
        // elsewhere, shows the default caption.
        Text(
            if (effectiveColorMode == 2) "自定义颜色" else "默认蓝色",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}
