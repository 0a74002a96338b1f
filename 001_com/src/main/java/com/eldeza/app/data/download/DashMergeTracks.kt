/*
 * The video and audio downloads start as two concurrent children of one scope. Both feed the same
 * downloaded counter, lastAt timestamp and speed recorder, so progress is measured against the
 * combined total, and each track reports its own success.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * 分别下载视频 / 音频两条轨道，返回两条轨道的成功与否。
 */
internal class DashMergeTracks(
    private val manager: DownloadManager,
    private val id: Long,
    private val task: DownloadTaskEntity,
    private val videoFile: File,
    private val headers: Map<String, String>,
    private val videoTotal: Long,
    private val parallel: Boolean,
    private val workers: Int,
    private val downloaded: AtomicLong,
    private val total: Long,
    private val lastAt: AtomicLong,
    private val speedRecorder: DownloadManager.SpeedRecorder,
    private val audioFile: File,
    private val audioHeaders: Map<String, String>,
    private val audioTotal: Long
) {
    /**
     * 并行下载视频 / 音频两条轨道（`coroutineScope { async; async; await }`）。
     * 返回两条轨道的成功与否，`Pair(视频OK, 音频OK)`。
     */
    suspend fun run(): Pair<Boolean, Boolean> = coroutineScope {
        // Both async blocks start at once, so the tracks download concurrently. If either throws,
        // coroutineScope cancels the other and rethrows.
        val videoAsync = async {
            manager.downloadDashVideo(
                id, task, videoFile, headers, videoTotal,
                parallel, workers, downloaded, total, lastAt, speedRecorder
            )
        }
        val audioAsync = async {
            manager.downloadDashAudio(
                id, task, audioFile, audioHeaders, audioTotal,
                parallel, workers, downloaded, total, lastAt, speedRecorder
            )
        }
        // Awaiting video first fixes only the order in which results are read, not which finishes
        // first. A false from one track does not stop the other.
        val primaryOk = videoAsync.await()
        val fallbackOk = audioAsync.await()
        // The first value is the video result and the second is the audio result.
        primaryOk to fallbackOk
    }
}
