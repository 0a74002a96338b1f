/*
 * When the resolve view model's downloadStarted flag is set, this switches the shared tab state to
 * Download and then calls consumeDownloadStarted on that model.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.navigation.MainTab
import com.eldeza.app.ui.viewmodel.ResolveViewModel

internal fun switchToDownloadsWhenStarted(
    resolveViewModel: ResolveViewModel,
    currentTab: MutableState<MainTab>,
) {
    if (resolveViewModel.downloadStarted) {
        currentTab.value = MainTab.Download
        resolveViewModel.consumeDownloadStarted()
    }
}
