/*
 * Presents an upstream nullable-account flow as one whose collectors receive decrypted accounts,
 * while null passes through unchanged.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class Pan115ObserveAccountFlow(
    private val upstream: Flow<Pan115AccountEntity?>,
    private val raw: Pan115AccountDao,
    private val cipher: CredentialCipher,
) : Flow<Pan115AccountEntity?> {
    override suspend fun collect(collector: FlowCollector<Pan115AccountEntity?>) {
        // Decryption runs per emission inside the caller's collection, not when this flow is
        // built.
        upstream.collect(ObserveAccountCollector(collector, raw, cipher))
    }
}
