package com.eldeza.app.ui

import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.clipboard.ClipboardLinkController
import com.eldeza.app.ui.navigation.MainTab
import com.eldeza.app.ui.viewmodel.ResolveViewModel
import com.eldeza.app.util.DesktopActions
import kotlinx.coroutines.delay

/**
 * Poll for pending clipboard link open requests and open them in the resolve tab.
 */
internal suspend fun watchClipboard(
    resolveViewModel: ResolveViewModel,
    currentTab: MutableState<MainTab>,
) {
    // Runs until its coroutine is cancelled; each delay is a cancellation point.
    while (true) {
        delay(200)
        val detection = ClipboardLinkController.consumeOpen()
        if (detection != null) {
            // The resolve tab is selected before resolving starts and before the window is raised.
            currentTab.value = MainTab.Resolve
            resolveViewModel.startResolve(detection.text, detection.parsed.pwd)
            DesktopActions.bringWindowToFront(ClipboardLinkController.mainWindow)
            // Bring the window to front once more after a short pause.
            delay(180)
            DesktopActions.bringWindowToFront(ClipboardLinkController.mainWindow)
        }
    }
}
