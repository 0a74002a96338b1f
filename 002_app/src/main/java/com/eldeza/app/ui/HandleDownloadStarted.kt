/*
 * Switches to the Download tab when the view model reports a started download, then consumes that
 * flag.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.navigation.MainTab
import com.eldeza.app.ui.viewmodel.ResolveViewModel

fun handleDownloadStarted(
    resolveViewModel: ResolveViewModel,
    currentTab: MutableState<MainTab>
) {
    if (resolveViewModel.downloadStarted) {
        currentTab.value = MainTab.Download
        resolveViewModel.consumeDownloadStarted()
    }
}
