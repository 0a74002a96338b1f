/*
 * Tracks one chunk's download by a worker with an atomic byte counter and preempt flag. Plain
 * fields hold the last sample, rate, preemption and activity times in wall-clock milliseconds from
 * construction.
 */
package com.eldeza.app.data.download

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class InflightChunk(val start: Long, val size: Long, val worker: Int) {
    val bytes = AtomicLong(0)
    val startedAtMs = System.currentTimeMillis()
    var lastBytes = 0L
    var lastAtMs = startedAtMs
    var lastBps = 0L
    val preempt = AtomicBoolean(false)
    var preemptCount = 0
    var lastPreemptAtMs = 0L
    var lastActivityAtMs = startedAtMs
    val elapsedMs: Long get() = System.currentTimeMillis() - startedAtMs
    val idleMs: Long get() = System.currentTimeMillis() - lastActivityAtMs
}
