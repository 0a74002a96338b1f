/*
 * Shows the theme settings screen, whose back action sets showTheme to false.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.screens.ThemeScreen

/**
 * Content for the theme settings panel.
 */
internal class ThemePanelContent(private val showTheme: MutableState<Boolean>) {
    /**
     * Callable only where an AnimatedVisibilityScope is the receiver.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        ThemeScreen(onBack = { showTheme.value = false })
    }
}
