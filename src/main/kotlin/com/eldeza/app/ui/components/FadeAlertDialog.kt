/*
 * Provides a Material-style alert dialog that is not drawn where it is called. Each call registers
 * an entry with OverlayDialogRegistry, and OverlayDialogHost draws every registered entry in the
 * order of the registry's entries list. The entry wraps a rememberUpdatedState lambda, so later
 * recompositions with a new visible flag, new text or new callbacks change what the host draws
 * without registering again. Registration happens in a DisposableEffect, and its disposal result
 * comes from FadeAlertDialogDispose. formatBytes only forwards to DownloadCacheMaintenance.
 */
package com.eldeza.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.download.DownloadCacheMaintenance

/** 字节数的可读写法（与缓存清理页同一套单位）。 */
fun formatBytes(bytes: Long): String = DownloadCacheMaintenance.formatBytes(bytes)

/**
 * 淡入淡出的对话框。内容登记到 [OverlayDialogRegistry]，由 [OverlayDialogHost] 画在窗口最上层；
 * 离开组合时 [FadeAlertDialogDispose] 把它撤下。点遮罩等同 [onDismissRequest]。
 */
@Composable
fun FadeAlertDialog(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    // Holds the latest content lambda. The entry below reads it through this delegate, so it
    // always draws with the newest parameters.
    val content by rememberUpdatedState<@Composable () -> Unit> {
        AnimatedVisibility(visible, enter = fadeIn(tween(160)), exit = fadeOut(tween(120))) {
            // A full-size scrim at 45% black. A click on it calls onDismissRequest and shows no
            // ripple, because the indication is null.
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
                    .clickable(remember { MutableInteractionSource() }, null) { onDismissRequest() },
                contentAlignment = Alignment.Center,
            ) {
                // The empty clickable on the surface takes clicks inside the dialog, so they do
                // not reach the scrim and dismiss it.
                Surface(
                    modifier.widthIn(min = 280.dp, max = 560.dp)
                        .clickable(remember { MutableInteractionSource() }, null) { },
                    shape = MaterialTheme.shapes.extraLarge,
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    tonalElevation = 6.dp,
                ) {
                    Column(Modifier.padding(24.dp)) {
                        title?.let {
                            ProvideTextStyle(MaterialTheme.typography.headlineSmall) { it() }
                            Spacer(Modifier.height(16.dp))
                        }
                        text?.let {
                            ProvideTextStyle(MaterialTheme.typography.bodyMedium) { it() }
                            Spacer(Modifier.height(24.dp))
                        }
                        // Buttons sit at the end with 8dp gaps, and the dismiss button, when
                        // given, comes before the confirm button.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                            dismissButton?.invoke()
                            confirmButton()
                        }
                    }
                }
            }
        }
    }
    // Remembered with no keys, so one entry object serves this call site for its whole time in
    // composition.
    val entry = remember { OverlayDialogRegistry.Entry { content() } }
    DisposableEffect(entry) {
        OverlayDialogRegistry.add(entry)
        FadeAlertDialogDispose(entry)
    }
}

/** 按登记顺序画出所有 [FadeAlertDialog]，后登记的在上。 */
@Composable
fun OverlayDialogHost() {
    // key(entry) ties each dialog's composition state to its entry when other entries are added or
    // removed before it.
    OverlayDialogRegistry.entries.forEach { entry -> key(entry) { entry.content() } }
}
