/*
 * Shows the experimental features screen as an animated overlay. Back clears showExperimental, and
 * the home shortcuts toggle is written straight into the shared homeShortcutsEnabled state.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.screens.ExperimentalFeaturesScreen

/** 「实验性功能」页的浮窗。 */
internal class ExperimentalFeaturesOverlay(
    private val showExperimental: MutableState<Boolean>,
    private val homeShortcutsEnabled: MutableState<Boolean>
) {
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        val onDismiss: () -> Unit = { showExperimental.value = false }
        // Composables that read homeShortcutsEnabled recompose with the new value.
        val onHomeShortcutsChange: (Boolean) -> Unit = { homeShortcutsEnabled.value = it }
        ExperimentalFeaturesScreen(
            onBack = onDismiss,
            onHomeShortcutsChange = onHomeShortcutsChange
        )
    }
}
