/*
 * Registers a wrapper with BackHandlerRegistry only while enabled, and removes it when enabled
 * changes or the composable leaves composition.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState

/**
 * Esc 返回处理。
 * 仅在 [enabled] 为 true 时生效，栈式管理，最后注册的优先。
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val current = rememberUpdatedState(onBack)
    DisposableEffect(enabled) {
        if (enabled) {
            // Each wrapper reads the latest onBack, so recompositions never re-register it.
            val handler: () -> Unit = { current.value.invoke() }
            BackHandlerRegistry.add(handler)
            onDispose { BackHandlerRegistry.remove(handler) }
        } else {
            onDispose { }
        }
    }
}
