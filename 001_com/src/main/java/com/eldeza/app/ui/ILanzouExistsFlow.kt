/*
 * Turns a flow of nullable ILanzou account rows into a Boolean flow that reports whether an
 * account row currently exists.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.db.ILanzouAccountEntity
import kotlinx.coroutines.flow.Flow

class ILanzouExistsFlow(
    private val upstream: Flow<ILanzouAccountEntity?>
) : Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        // Each collect call starts its own upstream collection through a fresh Collector.
        upstream.collect(Collector(collector))
    }

    internal class Collector(
        private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>
    ) : kotlinx.coroutines.flow.FlowCollector<ILanzouAccountEntity?> {
        override suspend fun emit(value: ILanzouAccountEntity?) {
            // A non-null entity emits true and null emits false; repeated values are passed on,
            // not filtered.
            downstream.emit(value != null)
        }
    }
}
