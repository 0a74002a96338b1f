/*
 * Ties an FxVideoController's lifetime to a disposable effect by disposing the controller with it.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class VideoPlayerDispose(
    private val controller: FxVideoController,
) : DisposableEffectResult {
    override fun dispose() {
        controller.dispose()
    }
}
