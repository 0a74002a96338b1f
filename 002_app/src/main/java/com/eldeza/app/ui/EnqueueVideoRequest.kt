/*
 * Resolves a generic video page URL from the browser bridge, always enqueues it in MERGE stream
 * mode, and reports success, an empty result or an error in a snackbar.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.bridge.BrowserBridge
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.ui.navigation.MainTab
import com.eldeza.app.ui.screens.VideoStreamMode
import com.eldeza.app.ui.viewmodel.VideoResolveViewModel
import kotlin.coroutines.cancellation.CancellationException

/**
 * 处理浏览器桥接发来的通用视频页 URL。
 *
 * 解析后以「音视频混合」模式入队，有资源入队时切到下载列表 Tab。
 */
internal suspend fun enqueueVideoRequest(
    viewModel: VideoResolveViewModel,
    req: BrowserBridge.VideoRequest,
    downloadManager: DownloadManager,
    currentTab: MutableState<MainTab>,
) {
    try {
        val result = viewModel.parseForPluginUrl(req.url)
        // Unlike the Bilibili path, the mode never comes from the request.
        val streamMode = VideoStreamMode.MERGE
        val count = enqueueVideoMedias(downloadManager, result, result.medias, streamMode)
        if (count > 0) {
            SnackbarController.show("已加入下载队列（$count 项）")
            currentTab.value = MainTab.Download
        } else {
            // A blank platform falls back to a generic label, so platform "" gives "视频
            // 未解析到可下载的资源".
            val platformLabel = req.platform.ifBlank { "视频" }
            SnackbarController.show("$platformLabel 未解析到可下载的资源")
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates; any other exception becomes a failure snackbar with
        // its message or fallback text.
        throw e
    } catch (e: Exception) {
        SnackbarController.show("视频解析失败：${e.message ?: "未知错误"}")
    }
}
