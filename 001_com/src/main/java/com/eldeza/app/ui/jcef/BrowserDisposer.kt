/*
 * Compose dispose result that force-closes the holder's browser and then disposes its client; each
 * step is wrapped in runCatching, so a failure in the first still lets the second run.
 */
package com.eldeza.app.ui.jcef

import androidx.compose.runtime.DisposableEffectResult

internal class BrowserDisposer(
    private val browserHolder: BrowserHolder?,
) : DisposableEffectResult {

    override fun dispose() {
        runCatching { browserHolder?.browser?.close(true) }
        runCatching { browserHolder?.client?.dispose() }
    }
}
