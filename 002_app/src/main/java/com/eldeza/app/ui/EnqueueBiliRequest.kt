/*
 * Resolves a Bilibili request from the browser bridge through the view model, enqueues the
 * resulting media with a stream mode taken from the request, and reports the outcome in a
 * snackbar.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.bridge.BrowserBridge
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.ui.navigation.MainTab
import com.eldeza.app.ui.viewmodel.VideoResolveViewModel
import kotlin.coroutines.cancellation.CancellationException

/**
 * 解析浏览器桥接发来的 B 站请求，将解析结果加入下载队列；
 * 有资源入队时切到下载列表 Tab。
 */
internal suspend fun enqueueBiliRequest(
    viewModel: VideoResolveViewModel,
    req: BrowserBridge.BiliRequest,
    downloadManager: DownloadManager,
    currentTab: MutableState<MainTab>,
) {
    try {
        // A non-positive qn becomes null, so qn 0 sends null to parseForPlugin instead of a
        // quality value.
        val result = viewModel.parseForPlugin(
            req.bvid,
            req.qn.takeIf { it > 0 },
        )
        val streamMode = biliStreamMode(req.mode)
        val count = enqueueVideoMedias(downloadManager, result, result.medias, streamMode)
        // Only a non-zero count switches to the Download tab; a count of zero leaves the tab
        // unchanged and shows a no-resource message.
        if (count > 0) {
            SnackbarController.show("已加入下载队列（$count 项）")
            currentTab.value = MainTab.Download
        } else {
            SnackbarController.show("B 站未解析到可下载的资源")
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops normally instead of being reported as a
        // parse failure by the generic handler below.
        throw e
    } catch (e: Exception) {
        SnackbarController.show("B 站解析失败：${e.message ?: "未知错误"}")
    }
}
