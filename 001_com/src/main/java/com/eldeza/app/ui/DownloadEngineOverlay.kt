/*
 * Shows the download engine screen as an animated overlay; its back action clears
 * showDownloadEngine.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.screens.DownloadEngineScreen

/** "下载引擎" 浮窗。 */
internal class DownloadEngineOverlay(
    private val showDownloadEngine: MutableState<Boolean>
) {
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        DownloadEngineScreen(onBack = { showDownloadEngine.value = false })
    }
}
