package com.eldeza.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

/**
 * A [SnackbarHostState] registered with [SnackbarController]'s queue while in composition: the
 * newest registered host shows the queued messages one after another and consumes each.
 */
@Composable
fun rememberGlobalSnackbarHostState(): SnackbarHostState {
    val host = remember { SnackbarHostState() }
    DisposableEffect(host) {
        SnackbarController.queue.register(host)
        onDispose { SnackbarController.queue.unregister(host) }
    }
    LaunchedEffect(host) {
        SnackbarController.queue.eventsFor(host).collect { events ->
            for (event in events) {
                host.showSnackbar(event.message)
                SnackbarController.queue.consume(host, event.seq)
            }
        }
    }
    return host
}
