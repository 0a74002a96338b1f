/*
 * Downloads the DASH audio track from task.mergeAudioUrl into the audio file through
 * downloadDashTrack. Each progress delta goes through audioChunkProgress into
 * dashMergeDownloadReportProgress, which shares the same downloaded counter and throttling
 * timestamp as the video track.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * Returns downloadDashTrack's Boolean unchanged; audioTotal goes to the track download, while
 * total is used only for progress reporting.
 */
internal suspend fun DownloadManager.downloadDashAudio(
    id: Long,
    task: DownloadTaskEntity,
    audio: File,
    audioHeaders: Map<String, String>,
    audioTotal: Long,
    useParallel: Boolean,
    parallelChunks: Int,
    downloaded: AtomicLong,
    total: Long,
    lastProgressAt: AtomicLong,
    speedRecorder: DownloadManager.SpeedRecorder
): Boolean = downloadDashTrack(
    id, task.mergeAudioUrl, audio, audioHeaders, audioTotal,
    useParallel, parallelChunks,
    audioChunkProgress(
        downloaded, id, total, lastProgressAt, speedRecorder, task, parallelChunks
    )
)
