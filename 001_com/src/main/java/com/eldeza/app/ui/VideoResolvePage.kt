/*
 * Shows the video-resolve screen and turns the user's chosen media into download jobs. On save, a
 * coroutine enqueues each selected item, switches to the Download tab, resets the view model and
 * clears videoResolveText, which is also all that back does.
 */
package com.eldeza.app.ui

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.download.VideoDownloads
import com.eldeza.app.data.network.video.VideoMedia
import com.eldeza.app.ui.navigation.MainTab
import com.eldeza.app.ui.screens.VideoResolveScreen
import com.eldeza.app.ui.viewmodel.VideoResolveUiState
import com.eldeza.app.ui.viewmodel.VideoResolveViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class VideoResolvePage(
    private val videoResolveViewModel: VideoResolveViewModel,
    private val scope: CoroutineScope,
    private val downloadManager: DownloadManager,
    private val currentTab: MutableState<MainTab>,
    private val videoResolveText: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // Every piece of content the screen draws defaults to the theme's onBackground color.
        CompositionLocalProvider(
            LocalContentColor provides MaterialTheme.colorScheme.onBackground,
        ) {
            // The onSave lambda is remembered against the view model, scope, manager and tab, so
            // it is rebuilt only when one of these changes; videoResolveText is not one of its
            // keys.
            VideoResolveScreen(
                model = videoResolveViewModel,
                onBack = remember { { videoResolveText.value = null } },
                onSave = remember(videoResolveViewModel, scope, downloadManager, currentTab) {
                    { selected ->
                        startVideoMediaDownloads(
                            videoResolveViewModel, scope, downloadManager, currentTab, videoResolveText, selected,
                        )
                    }
                },
            )
        }
    }
}

private fun startVideoMediaDownloads(
    videoResolveViewModel: VideoResolveViewModel,
    scope: CoroutineScope,
    downloadManager: DownloadManager,
    currentTab: MutableState<MainTab>,
    videoResolveText: MutableState<String?>,
    selected: List<VideoMedia>,
) {
    // Saving does nothing unless the state is Success, because file names are built from that
    // result.
    val result = (videoResolveViewModel.uiState as? VideoResolveUiState.Success)?.result
        ?: return
    // An empty selection enqueues nothing and leaves the tab, state and text as they are.
    if (selected.isEmpty()) return
    scope.launch {
        // fileNameFor gets each item's index and the total count, so the second of three items
        // passes idx 1 and 3.
        selected.forEachIndexed { idx, m ->
            downloadManager.enqueue(
                url = m.url,
                fileName = VideoDownloads.fileNameFor(result, m, idx, selected.size),
                headers = m.headers,
                size = m.size,
                platform = "video",
                audioUrl = m.audioUrl,
                audioHeaders = m.audioHeaders,
                motionUrl = m.motionUrl,
            )
        }
        SnackbarController.show("已加入下载队列（${selected.size} 项）")
        // The tab switch, reset and clearing run only after every enqueue call in the loop has
        // returned.
        currentTab.value = MainTab.Download
        videoResolveViewModel.reset()
        videoResolveText.value = null
    }
}
