/*
 * Waits briefly, then runs the caller's minimize callback.
 */
package com.eldeza.app.ui

import kotlinx.coroutines.delay

/**
 * 延迟 150ms 后将窗口最小化到托盘
 */
internal suspend fun kotlinx.coroutines.CoroutineScope.minimizeAfterDelay(minimizeToTray: () -> Unit) {
    // delay is cancellable, so cancelling the coroutine here skips minimizing.
    delay(150)
    minimizeToTray()
}
