/*
 * Shows the storage directory screen as overlay content. Its back action clears the shared
 * visibility flag, while the exit action is the caller-supplied callback passed through unchanged.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eldeza.app.ui.screens.StorageDirectoryScreen

internal class StorageOverlayContent(
    private val showStorage: MutableState<Boolean>,
    private val onExitApplication: () -> Unit,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Remembered per state holder, so back presses across recompositions use the same lambda.
        val onDismiss = remember(showStorage) { { showStorage.value = false } }
        StorageDirectoryScreen(onBack = onDismiss, onExitApplication = onExitApplication)
    }
}
