/*
 * Keeps an ordered list of handlers and installs one global AWT key dispatcher on the first add.
 * Each Escape key press calls only the most recently added handler still in the list, then
 * consumes the event.
 */
package com.eldeza.app.ui

import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent

/** 简单的栈式返回处理器注册表；底层 AWT KeyEventDispatcher 统一拦截 Esc */
internal object BackHandlerRegistry {
    private val handlers = mutableListOf<() -> Unit>()

    @Volatile private var installed = false

    @Synchronized private fun installKeyListener() {
        if (installed) return
        // Set before registering, so later add calls never install a second dispatcher.
        installed = true
        val manager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        manager.addKeyEventDispatcher { event ->
            when (event.id) {
                // Returning true consumes the key press so it goes no further; false lets it
                // continue normally.
                KeyEvent.KEY_PRESSED -> if (handleEscape(event)) true else false
                else -> false
            }
        }
    }

    @Synchronized fun add(handler: () -> Unit) {
        installKeyListener()
        handlers.add(handler)
    }

    @Synchronized fun remove(handler: () -> Unit) {
        // Lambdas compare by identity, so each wrapper instance removes only itself.
        handlers.remove(handler)
    }

    private fun handleEscape(event: KeyEvent): Boolean {
        val isEscape = event.keyCode == KeyEvent.VK_ESCAPE
        if (!isEscape) return false
        val target = synchronized(handlers) { handlers.lastOrNull() }
        return if (target != null) {
            // 处理器抛出的异常被忽略，事件仍视为已处理
            runCatching { target() }
            true
        } else false
    }
}
