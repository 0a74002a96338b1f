package com.eldeza.app.ui.components

import com.eldeza.app.data.bridge.BrowserBridge

/**
 * Holds the callback for an incoming browser hook request.
 *
 * A single @Volatile callback; null when none is registered.
 */
object BrowserHookController {
    /**
     * Volatile, so a newly set callback is visible to other threads.
     */
    @Volatile
    var onAccept: ((BrowserBridge.HookRequest, String, Int) -> Unit)? = null
}
