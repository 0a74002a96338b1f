/*
 * Byte callback for a stream of unknown size. It works like streamDownloadOk but never updates the
 * tray.
 */
package com.eldeza.app.data.download

import java.util.concurrent.atomic.AtomicLong

suspend fun DownloadManager.streamDownloadOk2(
    downloaded: AtomicLong,
    id: Long,
    streamLastAt: AtomicLong,
    bytes: Long,
) {
    speedLimiter.awaitAllow(bytes)           // 逐块限流
    val done = downloaded.addAndGet(bytes)   // 累加已下载字节
    // A cancelled task skips the progress write.
    if (!isTaskActive()) return
    persistProgressIfDue(id, done, 0, false, streamLastAt)
}
