/*
 * Loops until cancelled, every 300 ms persisting progress mapped into the last tenth of total.
 */
package com.eldeza.app.data.download

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay

/**
 * 合轨期间每 300ms 刷新进度，映射到 90%~100% 区间。
 */
internal suspend fun muxTicker(
    total: Long,
    muxRatio: AtomicLong,
    downloadManager: DownloadManager,
    id: Long,
    muxLastAt: AtomicLong
) {
    while (true) {
        delay(300)
        val muxPart = if (total > 0) {
            // muxRatio is read as thousandths: total=1000 and ratio=500 give 900 + 100*500/1000 =
            // 950.
            val base = total * 9 / 10
            base + (total / 10) * muxRatio.get() / 1000
        } else 0L
        downloadManager.persistProgressIfDue(id, muxPart, total, false, muxLastAt)
    }
}
