/*
 * Unregisters the video request callback on BrowserBridge when the owning disposable effect is
 * disposed.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.eldeza.app.data.bridge.BrowserBridge

class BrowserVideoDisposable : DisposableEffectResult {
    override fun dispose() {
        BrowserBridge.onVideoRequest = null
    }
}
