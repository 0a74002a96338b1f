/*
 * Removes one OverlayDialogRegistry entry when the disposable effect that returned this object is
 * disposed.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class FadeAlertDialogDispose(
    private val entry: OverlayDialogRegistry.Entry,
) : DisposableEffectResult {
    override fun dispose() {
        OverlayDialogRegistry.remove(entry)
    }
}
