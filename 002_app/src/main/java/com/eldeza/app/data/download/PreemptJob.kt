/*
 * Every five seconds, samples a download's in-flight chunks and passes the downloaded byte count
 * and elapsed run time to preemptSlowChunks. While debug logging is on, it also records an
 * environment snapshot whenever the network signature changes. The loop never returns and stops
 * only when its coroutine is cancelled.
 */
package com.eldeza.app.data.download

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.delay

/**
 * 每 5 秒采样 inflight 分块并检测抢占（见 [preemptSlowChunks]）。
 * 调试日志开启时，网络签名变化会写一条环境快照。
 */
internal suspend fun DownloadManager.preemptJob(
    id: Long,
    downloaded: AtomicLong,
    inflightChunks: ConcurrentHashMap<String, InflightChunk>,
    actualWorkers: Int
) {
    val runStartMs = System.currentTimeMillis()
    // The baseline is taken before the first wait, so a change within the first five seconds is
    // still logged.
    var lastNetSig = DownloadDebugLog.networkSignature()
    while (true) {
        delay(5_000)
        sampleInflightChunks(inflightChunks)
        // Elapsed time counts from job start, e.g. about 15000 ms on the third tick.
        preemptSlowChunks(
            id,
            downloaded.get(),
            System.currentTimeMillis() - runStartMs,
            actualWorkers,
            inflightChunks
        )
        if (DownloadDebugLog.isEnabled()) {
            val sig = DownloadDebugLog.networkSignature()
            if (sig != lastNetSig) {
                lastNetSig = sig
                DownloadDebugLog.record(
                    id,
                    "网络变化",
                    DownloadDebugLog.environmentSnapshot()
                )
            }
        }
    }
}
