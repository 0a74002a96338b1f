/*
 * In splash mode, schedules a fade-in for the window if it is an AWT Frame; otherwise nothing
 * happens.
 */
package com.eldeza.app

import androidx.compose.ui.window.FrameWindowScope
import com.eldeza.app.util.WindowFx
import java.awt.Frame

/** 闪屏模式下启动淡进动画。 */
internal fun FrameWindowScope.fadeInSplashWindow(splashMode: Boolean) {
    if (splashMode) {
        (window as? Frame)?.let { frame ->
            WindowFx.scheduleFadeIn(frame)
        }
    }
}
