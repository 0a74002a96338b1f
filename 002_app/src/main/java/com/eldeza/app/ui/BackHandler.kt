/*
 * Registers onBack with the shared registry while enabled is true, so that Escape reaches the most
 * recently registered handler.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

/**
 * 处理返回键（相当于 Android 的 BackHandler），Desktop 上映射为 Escape 键。
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    // The registered lambda calls the latest onBack without being registered again after each
    // recomposition.
    val currentOnBack by rememberUpdatedState(onBack)
    DisposableEffect(enabled) {
        // When disabled, nothing is registered.
        if (!enabled) return@DisposableEffect onDispose { }
        val handler: () -> Unit = { currentOnBack() }
        BackHandlerRegistry.add(handler)
        onDispose { BackHandlerRegistry.remove(handler) }
    }
}
