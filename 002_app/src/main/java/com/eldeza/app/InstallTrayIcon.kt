/*
 * Installs a system tray icon whose show action brings the main window to the front and whose
 * right click opens a popup menu with show and exit commands. The window is read from the shared
 * reference only when a click arrives, so the reference may be filled in after installation.
 */
package com.eldeza.app

import androidx.compose.ui.window.ApplicationScope
import com.eldeza.app.util.DesktopActions
import com.eldeza.app.util.TrayManager
import com.eldeza.app.util.Win32PopupMenu
import com.eldeza.app.util.WindowFx
import java.awt.Frame
import kotlin.jvm.internal.Ref

/** 安装系统托盘图标。 */
internal fun installTrayIcon(
    mainWindow: Ref.ObjectRef<Frame>,
    applicationScope: ApplicationScope
) {
    val trayImage = TrayManager.loadTrayIcon()
    // If no icon image loads, nothing is installed and the tray menu can never appear.
    if (trayImage != null) {
        TrayManager.install(
            trayImage,
            onShowMain = {
                DesktopActions.bringWindowToFront(mainWindow.element)
            },
            onRightClick = { x, y ->
                showTrayMenu(mainWindow, applicationScope, x, y)
            }
        )
    }
}

/** 显示托盘右键菜单。 */
private fun showTrayMenu(
    mainWindow: Ref.ObjectRef<Frame>,
    applicationScope: ApplicationScope,
    x: Int,
    y: Int
) {
    val menuItems = listOf(
        "显示主窗口" to 1,
        "-" to 0,
        "退出" to 2
    )
    val selectedCmd = Win32PopupMenu.show(menuItems, x, y)
    // The ids returned by the menu map back to its entries: 1 shows the window and 2 exits. Any
    // other result, such as 0 or a dismissed menu, does nothing.
    when (selectedCmd) {
        1 -> DesktopActions.bringWindowToFront(mainWindow.element)
        2 -> {
            // The position is saved before the fade-out starts. With no window, the application
            // exits at once.
            saveWindowPosition(mainWindow.element)
            val win = mainWindow.element
            if (win != null) {
                WindowFx.fadeOutThen(win) {
                    applicationScope.exitApplication()
                }
            } else {
                applicationScope.exitApplication()
            }
        }
    }
}
