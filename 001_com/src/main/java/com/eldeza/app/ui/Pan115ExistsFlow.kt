/*
 * Turns a flow of nullable Pan115 account rows into a Boolean flow that emits true when a row
 * exists and false when it is null.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.db.Pan115AccountEntity
import kotlinx.coroutines.flow.Flow

class Pan115ExistsFlow(private val upstream: Flow<Pan115AccountEntity?>) : Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        // Each collect makes a new Collector and runs its own collection of upstream.
        upstream.collect(Collector(collector))
    }

    internal class Collector(private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>) : kotlinx.coroutines.flow.FlowCollector<Pan115AccountEntity?> {
        override suspend fun emit(value: Pan115AccountEntity?) {
            // Emits one Boolean per upstream value. Duplicates are not filtered, so null, null
            // gives false, false.
            downstream.emit(value != null)
        }
    }
}
