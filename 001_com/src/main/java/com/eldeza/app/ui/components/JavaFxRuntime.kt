package com.eldeza.app.ui.components

import javafx.application.Platform
import javafx.embed.swing.JFXPanel

import javax.swing.SwingUtilities

internal object JavaFxRuntime {
    private var initialized = false

    // Creating a JFXPanel starts the JavaFX toolkit; it has to happen on the Swing thread.
    @Synchronized
    fun ensureInitialized() {
        if (initialized) return
        if (SwingUtilities.isEventDispatchThread()) {
            JFXPanel()
        } else {
            SwingUtilities.invokeAndWait { initFxToolkit() }
        }
        // Without this, closing the last JavaFX window would stop the toolkit, and it cannot be
        // restarted.
        Platform.setImplicitExit(false)
        initialized = true
    }

    private fun initFxToolkit() {
        JFXPanel()
    }
}
