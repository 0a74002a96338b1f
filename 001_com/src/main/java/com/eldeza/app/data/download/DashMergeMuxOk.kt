/*
 * The mux runs on the IO dispatcher while a sibling ticker coroutine keeps persisting progress
 * derived from muxRatio. The ticker is cancelled once the mux returns or throws, and the mux's
 * Boolean becomes the result.
 */
package com.eldeza.app.data.download

import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 下轨完成后，在 [90%, 100%) 区间做合轨。先以 ffmpeg 合轨；
 * ffmpeg 未安装则提示并回退到内置 Java 合轨。
 *
 * 合轨期间并行运行进度心跳，合轨字节级进度以 [onMuxRatio] 回调同步。
 *
 * @return 合轨是否成功。
 */
internal class DashMergeMuxOk(
    private val total: Long,
    private val muxRatio: AtomicLong,
    private val manager: DownloadManager,
    private val id: Long,
    private val muxLastAt: AtomicLong,
    private val videoFile: File,
    private val audioFile: File,
    private val mergedFile: File,
    private val onMuxRatio: (Float) -> Unit,
) {
    /**
     * 合轨 + 进度心跳。心跳每 300 ms 上报一次合轨进度（占最后 10% 区间），
     * 避免合轨期间进度条静止。
     */
    suspend fun run(): Boolean = coroutineScope {
        // The ticker is launched before the mux so progress keeps being written while the blocking
        // mux runs. It loops forever and stops only by cancellation.
        val muxTicker = launch { MuxProgressTicker(total, muxRatio, manager, id, muxLastAt).run() }
        // The finally cancels the ticker on success and failure alike. Without it, coroutineScope
        // would wait forever for the endless child.
        try {
            withContext(Dispatchers.IO) {
                DashMergeMuxCall(id, videoFile, audioFile, mergedFile, onMuxRatio).run()
            }
        } finally { muxTicker.cancel() }
    }
}
