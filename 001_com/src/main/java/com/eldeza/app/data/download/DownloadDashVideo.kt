/*
 * Downloads the DASH video track from task.url into videoFile through downloadDashTrack. Each
 * progress delta goes through videoChunkProgress into dashMergeDownloadReportProgress, sharing the
 * downloaded counter and timestamp with the audio track.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * Returns downloadDashTrack's Boolean unchanged; videoTotal sizes this track, and total feeds only
 * progress reporting.
 */
internal suspend fun DownloadManager.downloadDashVideo(
    id: Long,
    task: DownloadTaskEntity,
    videoFile: File,
    headers: Map<String, String>,
    videoTotal: Long,
    useParallel: Boolean,
    parallelChunks: Int,
    downloaded: AtomicLong,
    total: Long,
    lastProgressAt: AtomicLong,
    speedRecorder: DownloadManager.SpeedRecorder
): Boolean = downloadDashTrack(
    id, task.url, videoFile, headers, videoTotal,
    useParallel, parallelChunks,
    videoChunkProgress(
        downloaded, id, total, lastProgressAt, speedRecorder, task, parallelChunks
    )
)
