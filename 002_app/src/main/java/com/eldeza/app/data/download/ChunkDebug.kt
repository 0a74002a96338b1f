/*
 * Holds an immutable snapshot of one download chunk's range, worker number, counters, timings and
 * preemption state.
 */
package com.eldeza.app.data.download

data class ChunkDebug(
    val key: String,
    val start: Long,
    val size: Long,
    val worker: Int,
    val received: Long,
    val bps: Long,
    val elapsedMs: Long,
    val idleMs: Long,
    val preemptCount: Int,
    val preempting: Boolean,
)
