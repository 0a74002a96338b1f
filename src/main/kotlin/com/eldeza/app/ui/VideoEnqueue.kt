/*
 * Maps the mode name sent by the browser extension to a `VideoStreamMode`, with `MERGE` as the
 * default. It then turns parsed video medias into download tasks. Each media adds one task, or two
 * in separate mode when it has its own audio track. The count of tasks added is returned.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.download.VideoDownloads
import com.eldeza.app.data.network.video.VideoMedia
import com.eldeza.app.data.network.video.VideoMediaKind
import com.eldeza.app.data.network.video.VideoParseResult
import com.eldeza.app.ui.screens.VideoStreamMode

/** 浏览器扩展发来的模式名（merge / audio / video / separate，不分大小写）；认不出时按合并。 */
internal fun biliStreamMode(mode: String): VideoStreamMode =
    VideoStreamMode.entries.firstOrNull { it.name.equals(mode.trim(), ignoreCase = true) } ?: VideoStreamMode.MERGE

/**
 * 把解析出的媒体交给下载管理器，返回入队的任务数。分轨（视频 + 音频）的媒体按 [mode] 处理：
 * 合并为一个文件、只要音频、只要视频，或音视频各存一个文件。
 */
internal suspend fun enqueueVideoMedias(
    downloadManager: DownloadManager,
    result: VideoParseResult,
    medias: List<VideoMedia>,
    mode: VideoStreamMode,
): Int {
    // Incremented by `add`, so it counts tasks rather than medias.
    var count = 0
    medias.forEachIndexed { idx, m ->
        val name = VideoDownloads.fileNameFor(result, m, idx, medias.size)
        // Audio headers go with the task only when an audio URL is being merged, and they always
        // come from the outer media `m`.
        suspend fun add(media: VideoMedia, fileName: String, audioUrl: String = "") {
            downloadManager.enqueue(
                url = media.url, fileName = fileName, headers = media.headers, size = media.size, platform = "video",
                audioUrl = audioUrl, audioHeaders = if (audioUrl.isBlank()) emptyMap() else m.audioHeaders, motionUrl = media.motionUrl,
            )
            count++
        }
        // A media without an audio track adds one task whatever the mode.
        if (m.audioUrl.isBlank()) return@forEachIndexed add(m, name)
        // The audio-only copy uses the audio URL and headers, has size -1, and has kind `AUDIO`,
        // which is how it gets its own file name.
        val audio = m.copy(url = m.audioUrl, headers = m.audioHeaders, kind = VideoMediaKind.AUDIO, size = -1)
        val audioName = VideoDownloads.fileNameFor(result, audio, idx, medias.size)
        when (mode) {
            VideoStreamMode.MERGE -> add(m, name, m.audioUrl)
            VideoStreamMode.AUDIO -> add(audio, audioName)
            VideoStreamMode.VIDEO -> add(m, name)
            // Adds two tasks for this media. For example, three split medias in separate mode
            // return 6.
            VideoStreamMode.SEPARATE -> { add(m, name); add(audio, audioName) }
        }
    }
    return count
}
