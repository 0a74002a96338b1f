/*
 * Runs an endless loop that samples in-flight chunks every five seconds and asks the manager to
 * preempt slow ones. When debug logging is on, it also records a snapshot each time the network
 * signature changes.
 */
package com.eldeza.app.data.download

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.delay

/**
 * 慢分片抢占循环（每 5 秒扫描一次 inflight chunks）。
 */
private class PreemptJob(
    private val manager: DownloadManager,
    private val inflightChunks: ConcurrentHashMap<String, InflightChunk>,
    private val id: Long,
    private val downloaded: AtomicLong,
    private val actualWorkers: Int
) {
    suspend operator fun invoke() {
        // Captured once, so each pass reports time elapsed since the loop began, about 15000 ms on
        // the third pass.
        val chunkStartTime = System.currentTimeMillis()
        var diagNetSig = DownloadDebugLog.networkSignature()
        while (true) {
            // The loop has no exit and ends only when the coroutine is cancelled, which delay
            // observes.
            delay(5000)
            manager.sampleInflightChunks(inflightChunks)
            manager.preemptSlowChunks(
                id,
                downloaded.get(),
                System.currentTimeMillis() - chunkStartTime,
                actualWorkers,
                inflightChunks
            )
            if (DownloadDebugLog.isEnabled()) {
                val sig = DownloadDebugLog.networkSignature()
                // diagNetSig is refreshed only while logging is enabled, so turning logging on
                // later compares against the signature taken at start.
                if (sig != diagNetSig) {
                    diagNetSig = sig
                    DownloadDebugLog.record(id, "网络变化", DownloadDebugLog.environmentSnapshot())
                }
            }
        }
    }
}
