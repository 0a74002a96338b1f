/*
 * Applies a saved window position for the "last" or "custom" startup mode. Any other value leaves
 * the window where it is.
 */
package com.eldeza.app

import androidx.compose.ui.window.FrameWindowScope
import com.eldeza.app.data.prefs.SettingsRepository
import java.awt.Frame

/** 根据启动位置设置恢复窗口位置 */
internal fun FrameWindowScope.restoreStartupPosition(startupPosition: String) {
    // Each lookup builds a fresh SettingsRepository. The window is passed as null when it is not
    // an AWT Frame.
    when (startupPosition) {
        "last" -> restoreWindowPosition(window as? Frame, SettingsRepository().getWindowLastPosition())
        "custom" -> restoreWindowPosition(window as? Frame, SettingsRepository().getWindowCustomPosition())
    }
}
