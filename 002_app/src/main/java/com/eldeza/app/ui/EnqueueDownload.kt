/*
 * Queues a download, then switches the main tab to Download. If enqueue throws, the tab stays
 * unchanged.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.ui.navigation.MainTab

internal suspend fun enqueueDownload(
    downloadManager: DownloadManager,
    url: String,
    name: String,
    fallbackUrl: String?,
    currentTab: MutableState<MainTab>,
) {
    // A null fallback URL is passed as an empty string.
    downloadManager.enqueue(url, name, fallbackUrl = fallbackUrl ?: "")
    currentTab.value = MainTab.Download
}
