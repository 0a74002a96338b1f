/*
 * Calls dispose on the held FfplayPreviewController when the owning disposable effect leaves
 * composition.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class FfplayStageDispose(
    private val controller: FfplayPreviewController,
) : DisposableEffectResult {
    override fun dispose() {
        controller.dispose()
    }
}
