/*
 * Presents an upstream flow of account lists as one whose collectors receive each list decrypted
 * entry by entry.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class Pan115ObserveAccountsFlow(
    private val upstream: Flow<List<Pan115AccountEntity>>,
    private val raw: Pan115AccountDao,
    private val cipher: CredentialCipher,
) : Flow<List<Pan115AccountEntity>> {
    override suspend fun collect(collector: FlowCollector<List<Pan115AccountEntity>>) {
        // Nothing is decrypted until collect is called, and each collection wraps its own
        // collector.
        upstream.collect(ObserveAccountsCollector(collector, raw, cipher))
    }
}
