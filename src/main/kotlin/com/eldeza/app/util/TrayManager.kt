package com.eldeza.app.util

import java.awt.Image
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.imageio.ImageIO

/** The system tray icon (AWT [SystemTray]); does nothing where the system has no tray. */
object TrayManager {
    private const val TAG = "YunX-Tray"
    private const val TITLE = "云析 YunX-Desktop"
    private var icon: TrayIcon? = null

    fun loadTrayIcon(): Image? = runCatching {
        TrayManager::class.java.getResourceAsStream("/icon/tray.png")?.use { ImageIO.read(it) }
    }.getOrNull()

    /** Left click calls [onShowMain]; right click calls [onRightClick] with the screen position. */
    fun install(image: Image, onShowMain: () -> Unit, onRightClick: (x: Int, y: Int) -> Unit) {
        if (icon != null) return
        if (!runCatching { SystemTray.isSupported() }.getOrDefault(false)) {
            Log.w(TAG, "系统不支持托盘图标")
            return
        }
        val trayIcon = TrayIcon(image, TITLE).apply { isImageAutoSize = true }
        trayIcon.addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent) {
                when (e.button) {
                    MouseEvent.BUTTON1 -> onShowMain()
                    MouseEvent.BUTTON3 -> onRightClick(e.xOnScreen, e.yOnScreen)
                }
            }
        })
        runCatching { SystemTray.getSystemTray().add(trayIcon) }
            .onSuccess { icon = trayIcon }
            .onFailure { Log.w(TAG, "托盘图标安装失败: ${it.message}") }
    }

    /** A balloon message from the tray icon, when one is installed and [WindowsToastNotifier] is on. */
    fun showNotification(title: String, message: String) {
        if (!WindowsToastNotifier.enabled) return
        icon?.displayMessage(title, message, TrayIcon.MessageType.INFO)
    }

    /** The tray icon's tooltip: the title, then [status] on its own line (null: the title alone). */
    fun setTooltip(status: String?) {
        icon?.toolTip = if (status == null) TITLE else "$TITLE\n$status"
    }
}
