/*
 * Turns a flow of nullable Lanzou account rows into a Boolean existence flow, emitting true for a
 * row and false for null.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.db.LanzouAccountEntity
import kotlinx.coroutines.flow.Flow

class LanzouExistsFlow(private val upstream: Flow<LanzouAccountEntity?>) : Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        // Collection is cold and per subscriber: a new Collector is built on every collect.
        upstream.collect(Collector(collector))
    }

    internal class Collector(private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>) : kotlinx.coroutines.flow.FlowCollector<LanzouAccountEntity?> {
        override suspend fun emit(value: LanzouAccountEntity?) {
            // Repeats are kept, so row, row, null gives true, true, false.
            downstream.emit(value != null)
        }
    }
}
