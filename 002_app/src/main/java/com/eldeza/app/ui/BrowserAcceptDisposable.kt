/*
 * Clears the global accept callback on BrowserHookController when the owning disposable effect
 * leaves composition.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.eldeza.app.ui.components.BrowserHookController

class BrowserAcceptDisposable : DisposableEffectResult {
    override fun dispose() {
        BrowserHookController.onAccept = null
    }
}
