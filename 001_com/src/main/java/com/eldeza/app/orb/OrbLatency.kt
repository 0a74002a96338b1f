/*
 * Records how long each traced sample takes to reach named stages. start() hands out a numbered
 * Trace. Each Trace reports every allowed stage at most once. The owner keeps the latest 160
 * events and republishes the whole window as JSON through OrbSnapshotPublisher on every record.
 */
package com.eldeza.app.orb

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class OrbLatency(file: File, private val clock: () -> Long = System::nanoTime) {
    private val entries = ArrayDeque<JSONObject>()
    private val publisher = OrbSnapshotPublisher(file)
    private var samples = 0L

    @Synchronized
    fun start(): Trace = Trace(++samples, clock(), this, clock)

    @Synchronized
    private fun recordStage(sample: Long, stage: String, elapsedNanos: Long) {
        // Nanoseconds become fractional milliseconds, e.g. 2_500_000 ns is stored as 2.5.
        entries.addLast(JSONObject().put("sample", sample).put("stage", stage).put("elapsedMs", elapsedNanos / 1_000_000.0))
        // 只保留最近 160 条记录
        while (entries.size > 160) entries.removeFirst()
        publisher.publish(JSONObject().put("events", JSONArray(entries.toList())).toString())
    }

    class Trace internal constructor(
        private val index: Long,
        private val started: Long,
        private val owner: OrbLatency,
        private val clock: () -> Long,
    ) {
        private val seen = mutableSetOf<String>()

        @Synchronized
        fun mark(stage: String) {
            // Any stage outside this fixed set throws IllegalArgumentException.
            require(stage in setOf("detected", "prepare_started", "prepare_resolved", "accepted", "worker_acquired", "resolved", "first_progress", "saved", "prepare_cancelled", "prepare_failed"))
            // A repeated stage is ignored because add returns false. Elapsed time is clamped so it
            // is never negative.
            if (seen.add(stage)) owner.recordStage(index, stage, (clock() - started).coerceAtLeast(0L))
        }
    }
}
