/*
 * Waits 150 ms, then calls the given minimize-to-tray callback.
 */
package com.eldeza.app.ui

import kotlinx.coroutines.delay

/**
 * 短暂延迟后再最小化到托盘。
 */
private suspend fun minimizeToTrayAfterDelay(minimizeToTray: () -> Unit) {
    delay(150)
    minimizeToTray()
}
