/*
 * Queues a download under a mirror-prefixed URL, then switches to the download tab so the new
 * entry is in view.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.update.UpdateChecker
import com.eldeza.app.ui.navigation.MainTab

/**
 * Enqueue a mirror-prefixed download and jump to the download tab.
 */
internal suspend fun enqueueMirroredDownload(
    downloadManager: DownloadManager,
    url: String,
    prefix: String,
    name: String,
    currentTab: MutableState<MainTab>,
) {
    // originalUrl keeps the unmirrored address next to the rewritten one passed first.
    downloadManager.enqueue(UpdateChecker.mirrorUrl(url, prefix), name, originalUrl = url)
    currentTab.value = MainTab.Download
}
