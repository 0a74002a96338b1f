/*
 * Switches a Compose desktop window into true fullscreen and back, restoring the placement and,
 * for non-maximized windows, the bounds it had before entering. Callers must assign windowState
 * and window before calling set, because both are shared state in this singleton. Entering only
 * sets the WindowState placement to Fullscreen. Leaving resets that placement and clears any AWT
 * device fullscreen window. It then re-maximizes the frame or restores the saved bounds, and
 * schedules refresh to force a relayout.
 */
package com.eldeza.app.ui.components

import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import java.awt.Frame
import java.awt.Rectangle
import java.awt.Window
import javax.swing.SwingUtilities
import javax.swing.Timer

/**
 * 真全屏：覆盖任务栏/标题栏。
 *
 * 进入时记录原来的窗口状态与尺寸，退出时恢复。
 */
internal object PreviewFullscreen {
    var windowState: WindowState? = null
    var window: Window? = null
    private var active = false
    private var previousPlacement: WindowPlacement = WindowPlacement.Floating
    private var previousBounds: Rectangle? = null

    /**
     * 主入口。on=true 进入全屏，on=false 恢复到进入前的状态。
     */
    fun set(on: Boolean) {
        val win = window
        val state = windowState

        if (on) {
            // Entry is skipped if fullscreen is already active by any route, so the saved
            // placement and bounds are never overwritten with fullscreen values.
            if (active) return
            if (state?.placement == WindowPlacement.Fullscreen) return
            if (win?.graphicsConfiguration?.device?.fullScreenWindow != null) return
            active = true
            previousPlacement = state?.placement ?: WindowPlacement.Floating
            // 最大化状态无需记录尺寸，退出时重新最大化即可
            previousBounds = if (previousPlacement == WindowPlacement.Maximized) null else win?.bounds
            state?.placement = WindowPlacement.Fullscreen
            return
        }

        // Exit does nothing unless this object entered fullscreen, so fullscreen set by other code
        // is left alone.
        if (!active) return
        active = false
        val wasMaximized = previousPlacement == WindowPlacement.Maximized
        val savedBounds = previousBounds
        // Stored values are cleared before restoring, so the next entry records fresh ones.
        previousPlacement = WindowPlacement.Floating
        previousBounds = null
        state?.placement = if (wasMaximized) WindowPlacement.Maximized else WindowPlacement.Floating

        // 退全屏
        val device = win?.graphicsConfiguration?.device
        if (device != null && device.fullScreenWindow != null) {
            runCatching { device.fullScreenWindow = null }
        }

        if (wasMaximized) {
            // A maximized window that is not a Frame keeps only the placement change, with no
            // extended-state restore or refresh.
            val frame = win as? Frame ?: return
            // Maximizing is deferred to the Swing event thread, so it runs after the current event
            // finishes.
            SwingUtilities.invokeLater {
                runCatching { frame.extendedState = frame.extendedState or Frame.MAXIMIZED_BOTH }
                refresh(frame)
            }
            return
        }

        // 非最大化：恢复进入前的尺寸
        val bounds = savedBounds ?: return
        if (win == null) return
        runCatching {
            win.bounds = bounds
            win.validate()
        }
        refresh(win)
    }

    /**
     * 促使窗口内容重新布局：最大化时直接重绘，否则高度临时加 1px，稍后还原。
     */
    private fun refresh(win: Window) {
        SwingUtilities.invokeLater {
            runCatching {
                val frame = win as? Frame
                val maximized = frame != null && (frame.extendedState and Frame.MAXIMIZED_BOTH) != 0
                val b = win.bounds
                if (maximized) {
                    win.validate()
                    win.repaint()
                } else {
                    // For example, an 800x600 window becomes 800x601 for 60 ms and then returns to
                    // 800x600, forcing the content to lay out again.
                    win.bounds = Rectangle(b.x, b.y, b.width, b.height + 1)
                    val revert = Timer(60) { evt ->
                        (evt.source as Timer).stop()
                        runCatching {
                            win.bounds = b
                            win.validate()
                            win.repaint()
                        }
                    }
                    // The timer is one-shot, and its handler also stops it.
                    revert.isRepeats = false
                    revert.start()
                }
            }
        }
    }
}
