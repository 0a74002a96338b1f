/*
 * Shows the storage directory screen as an animated overlay. Back clears showStorage, and the
 * caller's exit callback is passed to the screen unchanged.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.screens.StorageDirectoryScreen

/** "本地存储目录" 页的浮窗。 */
internal class StorageDirectoryOverlay(
    private val showStorage: MutableState<Boolean>,
    private val onExitApplication: () -> Unit
) {
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        StorageDirectoryScreen(
            onBack = { showStorage.value = false },
            onExitApplication = onExitApplication
        )
    }
}
