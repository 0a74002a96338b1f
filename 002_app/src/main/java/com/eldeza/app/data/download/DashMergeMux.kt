/*
 * Merges video and audio into mergedFile on the IO dispatcher while a sibling coroutine keeps
 * persisting progress, returning muxWithFallback's Boolean.
 */
package com.eldeza.app.data.download

import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程合轨，期间周期刷新进度，结束后停止刷新。
 */
internal suspend fun dashMergeMux(
    total: Long,
    muxRatio: AtomicLong,
    downloadManager: DownloadManager,
    id: Long,
    muxLastAt: AtomicLong,
    videoFile: File,
    audioFile: File,
    mergedFile: File,
    onMuxRatio: (Float) -> Unit
) = coroutineScope {
    // 合轨期间周期刷新进度（90%~100% 区间）
    val tick = launch {
        muxTicker(total, muxRatio, downloadManager, id, muxLastAt)
    }
    try {
        withContext(Dispatchers.IO) {
            muxWithFallback(
                id = id,
                videoFile = videoFile,
                audioFile = audioFile,
                mergedFile = mergedFile,
                onMuxRatio = onMuxRatio
            )
        }
    } finally {
        // The ticker loops forever, so without this cancel coroutineScope would never return;
        // finally also stops it when muxing throws.
        tick.cancel()
    }
}
