/*
 * Every 300 ms, an endless loop persists a progress value derived from the mux ratio, until its
 * coroutine is cancelled.
 */
package com.eldeza.app.data.download

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay

/** 合轨进度心跳：每 300 ms 上报一次，避免进度条静止。 */
internal class MuxProgressTicker(
    private val total: Long,
    private val muxRatio: AtomicLong,
    private val manager: DownloadManager,
    private val id: Long,
    private val muxLastAt: AtomicLong,
) {
    /** 每 300 ms 上报一次合轨进度（占最后 10% 区间），避免合轨期间进度条静止。 */
    suspend fun run() {
        while (true) {
            delay(300)
            // The first 90% counts as done, and muxRatio is read as thousandths of the last 10%.
            // For example, total 1000 with ratio 500 gives 900 + 100*500/1000 = 950, and a zero or
            // negative total gives 0.
            val sofar = if (total > 0) total * 9 / 10 + (total / 10) * muxRatio.get() / 1000 else 0L
            manager.persistProgressIfDue(id, sofar, total, force = false, muxLastAt)
        }
    }
}
