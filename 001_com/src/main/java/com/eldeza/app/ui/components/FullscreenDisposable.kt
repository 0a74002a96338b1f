/*
 * On dispose, clears the shared PreviewFullscreen flag only if this component's own state is true,
 * leaving another preview's fullscreen untouched.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * DisposableEffect 的清理句柄 —— 预览组件出组合时，若本组件处于全屏，则把全屏置为 false。
 */
internal class FullscreenDisposable(
    private val fullscreenState: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        if (fullscreenState.value) PreviewFullscreen.set(false)
    }
}
