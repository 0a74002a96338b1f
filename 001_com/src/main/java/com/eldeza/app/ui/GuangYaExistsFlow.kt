/*
 * Turns a flow of nullable GuangYa account rows into a Boolean flow: true while a row is present,
 * false when it is null.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.db.GuangYaAccountEntity
import kotlinx.coroutines.flow.Flow

class GuangYaExistsFlow(private val upstream: Flow<GuangYaAccountEntity?>) : Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        // Cold: each collect wraps its collector in a new Collector and subscribes to upstream
        // again.
        upstream.collect(Collector(collector))
    }

    internal class Collector(private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>) : kotlinx.coroutines.flow.FlowCollector<GuangYaAccountEntity?> {
        override suspend fun emit(value: GuangYaAccountEntity?) {
            // Emits once per upstream value with no de-duplication, so two nulls give two falses.
            downstream.emit(value != null)
        }
    }
}
