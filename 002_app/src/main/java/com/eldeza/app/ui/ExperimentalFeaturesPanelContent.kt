/*
 * Renders the experimental features screen and routes its two callbacks into shared state: back
 * clears showExperimental, and the shortcut toggle writes its new value into homeShortcutsEnabled.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.screens.ExperimentalFeaturesScreen

/**
 * Content for the experimental features panel.
 */
internal class ExperimentalFeaturesPanelContent(
    private val showExperimental: MutableState<Boolean>,
    private val homeShortcutsEnabled: MutableState<Boolean>,
) {
    /**
     * The AnimatedVisibilityScope receiver means this can only be called inside such a scope.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        ExperimentalFeaturesScreen(
            onBack = { showExperimental.value = false },
            onHomeShortcutsChange = { homeShortcutsEnabled.value = it },
        )
    }
}
