package com.eldeza.app.util

/**
 * 系统通知开关：关掉后 [TrayManager.showNotification] 不再弹出托盘通知
 * （悬浮球有自己的提示时会关掉它）。
 */
object WindowsToastNotifier {
    @Volatile
    var enabled: Boolean = true
}
