/*
 * Closes whatever source the shared state holds at dispose time, then resets both states.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * DisposableEffect 的清理句柄：关闭当前预览源，并清空预览源与错误状态。
 */
internal class PreviewSourceDisposable(
    private val sourceState: MutableState<PreviewSource?>,
    private val errorState: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        sourceState.value?.close()
        // Cleared only after close, since nulling drops this holder's reference to the handle.
        sourceState.value = null
        errorState.value = null
    }
}
