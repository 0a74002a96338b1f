package com.eldeza.app.util

import java.awt.Frame
import javax.swing.Timer

/**
 * Window opacity fades. Where the system can't make the window translucent (a decorated window,
 * no compositor), the window simply appears, and [fadeOutThen] calls `onDone` at once.
 */
object WindowFx {
    private const val STEPS = 12
    private const val STEP_MS = 15

    /** Starts the window fully transparent and fades it in once it is shown. */
    fun scheduleFadeIn(frame: Frame) {
        if (!setOpacity(frame, 0f)) return
        var step = 0
        Timer(STEP_MS) { e ->
            step++
            setOpacity(frame, (step.toFloat() / STEPS).coerceAtMost(1f))
            if (step >= STEPS) (e.source as Timer).stop()
        }.start()
    }

    /** Fades the window out, then runs [onDone] (on the AWT event thread). */
    fun fadeOutThen(frame: Frame, onDone: () -> Unit) {
        if (!frame.isShowing || !setOpacity(frame, 1f)) {
            onDone()
            return
        }
        var step = STEPS
        Timer(STEP_MS) { e ->
            step--
            setOpacity(frame, (step.toFloat() / STEPS).coerceAtLeast(0f))
            if (step <= 0) {
                (e.source as Timer).stop()
                onDone()
            }
        }.start()
    }

    private fun setOpacity(frame: Frame, value: Float): Boolean =
        runCatching { frame.opacity = value }.isSuccess
}
