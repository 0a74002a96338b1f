/*
 * Compose effect cleanup that clears the shared PreviewFullscreen flag on disposal, but only when
 * the given state reads fullscreen.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class VideoPreviewFullscreenDisposable(
    private val fullscreenState: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        if (getFullscreen(fullscreenState)) {
            PreviewFullscreen.set(false)
        }
    }
}
