/*
 * Compose effect cleanup that closes any held preview source before nulling the source state, so
 * it is not dropped unclosed, then clears the error.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class VideoPreviewSourceDisposable(
    private val sourceState: MutableState<PreviewSource?>,
    private val errorState: MutableState<String?>
) : DisposableEffectResult {
    override fun dispose() {
        getSource(sourceState)?.close()
        setSource(sourceState, null)
        setError(errorState, null)
    }
}
