/*
 * Wraps a single-account flow so that each collection passes values through
 * LanzouAccountFlowCollector, which decrypts non-null entities with the raw DAO and cipher before
 * the caller sees them.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LanzouAccountFlow(
    private val flow: Flow<LanzouAccountEntity?>,
    private val raw: LanzouAccountDao,
    private val cipher: CredentialCipher
) : Flow<LanzouAccountEntity?> {
    override suspend fun collect(collector: FlowCollector<LanzouAccountEntity?>) {
        flow.collect(LanzouAccountFlowCollector(collector, raw, cipher))
    }
}
