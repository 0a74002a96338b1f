/*
 * Renders the dialog for a browser hook request inside a Compose window, running hookWindowEffect
 * with the theme's surface color.
 */
package com.eldeza.app.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.awt.ComposeWindow

import com.eldeza.app.data.bridge.BrowserBridge

class BrowserHookDialogWindowContent(
    private val window: ComposeWindow,
    private val req: BrowserBridge.HookRequest,
) {
    @Composable
    operator fun invoke() {
        val surfaceColor = MaterialTheme.colorScheme.surface
        // Keyed on the surface color, so a theme change reruns the effect with the new color.
        LaunchedEffect(surfaceColor) { hookWindowEffect(window, surfaceColor) }
        BrowserHookDialogContent(req)
    }
}
