/*
 * Byte callback for a stream of known size. It rate-limits and counts each block, then, while the
 * task runs, persists progress and updates the tray tooltip.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.util.concurrent.atomic.AtomicLong

suspend fun DownloadManager.streamDownloadOk(
    downloaded: AtomicLong,
    id: Long,
    streamLastAt: AtomicLong,
    task: DownloadTaskEntity,
    bytes: Long,
) {
    speedLimiter.awaitAllow(bytes)           // 逐块限流
    val done = downloaded.addAndGet(bytes)   // 累加已下载字节
    if (!isTaskActive()) return
    persistProgressIfDue(id, done, 0L, false, streamLastAt)
    notifyProgress(id, task.fileName, done, 0L)
}
