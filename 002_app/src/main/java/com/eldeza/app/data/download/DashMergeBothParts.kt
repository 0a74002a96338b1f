/*
 * Downloads a DASH stream's video and audio parts concurrently and reports whether each succeeded.
 * Both parts share one downloaded counter, lastAt timestamp and speed recorder, so progress is
 * measured against the combined total.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * 并行下载视频与音频两部分，返回 (videoOk, audioOk)。
 */
internal suspend fun dashMergeBothParts(
    downloadManager: DownloadManager,
    id: Long,
    task: DownloadTaskEntity,
    videoFile: File,
    headers: Map<String, String>,
    videoTotal: Long,
    parallel: Boolean,
    workers: Int,
    downloaded: AtomicLong,
    total: Long,
    lastAt: AtomicLong,
    speedRecorder: DownloadManager.SpeedRecorder,
    audioFile: File,
    audioHeaders: Map<String, String>,
    audioTotal: Long
): Pair<Boolean, Boolean> = coroutineScope {
    // Both async children start at once inside coroutineScope; if either throws, the other is
    // cancelled and the exception propagates.
    val videoDef = async {
        downloadManager.downloadDashVideo(
            id, task, videoFile, headers, videoTotal,
            parallel, workers, downloaded, total, lastAt, speedRecorder
        )
    }
    val audioDef = async {
        downloadManager.downloadDashAudio(
            id, task, audioFile, audioHeaders,
            audioTotal, parallel, workers, downloaded, total, lastAt, speedRecorder
        )
    }
    // Awaiting video first does not serialise the work, since both are already running.
    videoDef.await() to audioDef.await()
}
