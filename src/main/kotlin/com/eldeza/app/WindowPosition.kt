package com.eldeza.app

import com.eldeza.app.data.prefs.SettingsRepository
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Point

/** Remembers where the main window is, for the "last position" start setting. */
internal fun saveWindowPosition(window: Frame?) {
    val w = window ?: return
    if (!w.isShowing) return
    runCatching { SettingsRepository().setWindowLastPosition(w.x, w.y) }
}

/** Moves the window to [position] when that point lies on a screen that is connected now. */
internal fun restoreWindowPosition(window: Frame?, position: Pair<Int, Int>?) {
    val w = window ?: return
    val (x, y) = position ?: return
    val onScreen = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            .any { it.defaultConfiguration.bounds.contains(Point(x + 40, y + 10)) }
    }.getOrDefault(false)
    if (onScreen) w.setLocation(x, y)
}
