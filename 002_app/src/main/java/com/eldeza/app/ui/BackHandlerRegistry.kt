/*
 * Keeps a stack of back callbacks and, on the first add, installs one AWT key dispatcher that
 * passes each Escape press to the last callback added.
 */
package com.eldeza.app.ui

import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent

internal object BackHandlerRegistry {
    private val handlers = mutableListOf<() -> Unit>()

    @Volatile
    private var installed = false

    @Synchronized
    private fun ensureInstalled() {
        // The dispatcher is installed once and never removed, even when the list is empty.
        if (installed) return
        installed = true
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher { e ->
            if (e.id != KeyEvent.KEY_PRESSED || e.keyCode != KeyEvent.VK_ESCAPE) return@addKeyEventDispatcher false
            // Escape is consumed only when a handler exists, and any exception thrown by that
            // handler is discarded.
            synchronized(handlers) { handlers.lastOrNull() }?.let {
                runCatching { it() }
                true
            } ?: false
        }
    }

    @Synchronized
    fun add(handler: () -> Unit) {
        ensureInstalled()
        handlers.add(handler)
    }

    @Synchronized
    fun remove(handler: () -> Unit) {
        handlers.remove(handler)
    }
}
