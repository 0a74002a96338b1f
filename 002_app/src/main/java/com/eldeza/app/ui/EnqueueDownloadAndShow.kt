package com.eldeza.app.ui

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.ui.navigation.MainTab

/**
 * Enqueue a download and jump to the download tab.
 */
internal suspend fun enqueueDownloadAndShow(
    downloadManager: DownloadManager,
    url: String,
    name: String,
    currentTab: MutableState<MainTab>,
) {
    // The tab switches only after enqueue returns; if enqueue throws, the current tab stays
    // unchanged.
    downloadManager.enqueue(url, name)
    currentTab.value = MainTab.Download
}
