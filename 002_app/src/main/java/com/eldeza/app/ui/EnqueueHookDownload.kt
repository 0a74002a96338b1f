/*
 * Hands a BrowserBridge.HookRequest to DownloadManager.enqueue, tagged with platform "browser" and
 * the given directory and thread count. It then switches the main tab to Download and shows a
 * snackbar naming the file and thread count.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.bridge.BrowserBridge
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.ui.navigation.MainTab

internal suspend fun enqueueHookDownload(
    downloadManager: DownloadManager,
    hook: BrowserBridge.HookRequest,
    dir: String,
    threads: Int,
    currentTab: MutableState<MainTab>,
) {
    downloadManager.enqueue(
        url = hook.url,
        fileName = hook.fileName,
        headers = hook.headers,
        size = hook.fileSize,
        platform = "browser",
        saveDir = dir,
        threads = threads,
    )
    // These steps run only after enqueue returns; if enqueue throws, the tab and snackbar stay
    // unchanged.
    currentTab.value = MainTab.Download
    SnackbarController.show("已交给云析下载：${hook.fileName}（$threads 线程）")
}
