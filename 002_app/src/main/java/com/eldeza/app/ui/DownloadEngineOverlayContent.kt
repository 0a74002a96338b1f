/*
 * Shows the download engine screen as overlay content. Its only outward action is dismissal, which
 * clears the shared visibility flag.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eldeza.app.ui.screens.DownloadEngineScreen

internal class DownloadEngineOverlayContent(
    private val showDownloadEngine: MutableState<Boolean>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Remembered per state holder, so recompositions reuse the same dismiss lambda.
        val onDismiss = remember(showDownloadEngine) { { showDownloadEngine.value = false } }
        DownloadEngineScreen(onDismiss = onDismiss)
    }
}
