/*
 * Puts the preview window into Compose fullscreen placement and later puts back the placement and
 * size it had before. set(true) records the current placement and, unless the window is maximized,
 * its AWT bounds, then switches windowState to Fullscreen. set(false) restores those values,
 * clears any exclusive fullscreen window on the device, and queues a relayout on the Swing event
 * thread. windowState and window are expected to be assigned before set is called; if both are
 * null, set only flips the internal flag.
 */
package com.eldeza.app.ui.components

import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

import java.awt.Rectangle

import javax.swing.SwingUtilities
import javax.swing.Timer

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
object PreviewFullscreen {
    /** 窗口状态 */
    var windowState: WindowState? = null

    /** 预览所在窗口 */
    var window: java.awt.Window? = null

    /**
     * True only while this object holds fullscreen, so set(false) undoes only what set(true) did
     * and repeated calls in the same direction return early.
     */
    private var active = false
    private var previousPlacement: WindowPlacement = WindowPlacement.Floating
    private var previousBounds: Rectangle? = null

    /** 切换预览全屏状态 */
    fun set(on: Boolean) {
        val win = window
        val state = windowState
        if (on) {
            if (active) return
            // 外部已设 Fullscreen，不重复接管
            if (state?.placement == WindowPlacement.Fullscreen) return
            // 设备上已有独占全屏窗口时不接管
            if (win?.graphicsConfiguration?.device?.fullScreenWindow != null) return
            active = true
            previousPlacement = state?.placement ?: WindowPlacement.Floating
            // A maximized window keeps no bounds, because leaving fullscreen re-applies
            // MAXIMIZED_BOTH instead of a saved rectangle.
            previousBounds = if (previousPlacement == WindowPlacement.Maximized) null else win?.bounds
            state?.placement = WindowPlacement.Fullscreen
        } else {
            if (!active) return
            active = false
            state?.placement = previousPlacement
            val wasMaximized = previousPlacement == WindowPlacement.Maximized
            val savedBounds = previousBounds
            // Reset so the next takeover starts from Floating with no leftover bounds.
            previousPlacement = WindowPlacement.Floating
            previousBounds = null
            val device = win?.graphicsConfiguration?.device
            // Any failure while clearing the device's exclusive fullscreen window is ignored, so
            // restoring continues.
            if (device?.fullScreenWindow != null) runCatching { device.fullScreenWindow = null }
            if (wasMaximized) {
                (win as? java.awt.Frame)?.let { SwingUtilities.invokeLater { restoreMaximized(it) } }
            } else if (win != null && savedBounds != null) {
                runCatching { win.bounds = savedBounds; win.validate() }
                // 恢复原尺寸后再异步触发一次重新布局
                relayoutLater(win)
            }
        }
    }

    private fun relayoutLater(window: java.awt.Window) {
        SwingUtilities.invokeLater { nudgeWindowRelayout(window) }
    }

    private fun restoreMaximized(frame: java.awt.Frame) {
        // 恢复最大化状态
        runCatching {
            frame.extendedState = frame.extendedState or java.awt.Frame.MAXIMIZED_BOTH
        }
        relayoutLater(frame)
    }

    // 已最大化时只做 validate()+repaint()；否则先把高度 +1px，
    // 经 Timer 延迟 60ms 后再恢复原尺寸，以触发重新布局。
    private fun nudgeWindowRelayout(window: java.awt.Window) {
        runCatching {
            // True when either maximized bit is set; a window that is not a Frame counts as false
            // and gets the resize nudge.
            val inFullscreen = (window as? java.awt.Frame)?.let { it.extendedState and java.awt.Frame.MAXIMIZED_BOTH != 0 }
                ?: false
            if (inFullscreen) {
                window.validate()
                window.repaint()
                return
            }
            val bounds = window.bounds
            // The window grows by one pixel, for example 800x600 to 800x601. A one-shot 60 ms
            // timer then sets 800x600 back to force a new layout.
            window.bounds = Rectangle(bounds.x, bounds.y, bounds.width, bounds.height + 1)
            Timer(60) { event ->
                (event.source as Timer).stop()
                runCatching {
                    window.setBounds(bounds)
                    window.validate()
                    window.repaint()
                }
            }.apply { isRepeats = false }.start()
        }
    }
}
