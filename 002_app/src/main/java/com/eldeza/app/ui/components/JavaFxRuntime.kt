/*
 * Starts the JavaFX toolkit once by creating a JFXPanel on the Swing event thread, and keeps it
 * running after the last JavaFX window closes.
 */
package com.eldeza.app.ui.components

import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javax.swing.SwingUtilities

/**
 * Initializes the desktop JavaFX runtime once.
 */
internal object JavaFxRuntime {
    private var initialized = false

    @Synchronized
    fun ensureInitialized() {
        if (initialized) return
        if (SwingUtilities.isEventDispatchThread()) {
            JFXPanel()
        } else {
            // Blocks the caller until the panel exists, so the toolkit is ready on return.
            SwingUtilities.invokeAndWait { JFXPanel() }
        }
        Platform.setImplicitExit(false)
        initialized = true
    }
}
