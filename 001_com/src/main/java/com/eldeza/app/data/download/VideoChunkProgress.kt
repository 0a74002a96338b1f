package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.util.concurrent.atomic.AtomicLong

/** 将视频流的增量进度转交给统一的进度处理 */
internal fun DownloadManager.videoChunkProgress(
    downloaded: AtomicLong,
    id: Long,
    total: Long,
    lastProgressAt: AtomicLong,
    speedRecorder: DownloadManager.SpeedRecorder,
    task: DownloadTaskEntity,
    parallelChunks: Int
): suspend (Long) -> Unit = { delta ->
    dashMergeDownloadReportProgress(downloaded, id, total, lastProgressAt, speedRecorder, task, parallelChunks, delta)
}
