/*
 * Shows the support screen; its back action clears the shared showSupport flag.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.screens.SupportScreen

/**
 * Content for the support panel.
 */
internal class SupportPanelContent(private val showSupport: MutableState<Boolean>) {
    /**
     * Requires an AnimatedVisibilityScope receiver, so callers must invoke it within that scope.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        SupportScreen(onBack = { showSupport.value = false })
    }
}
