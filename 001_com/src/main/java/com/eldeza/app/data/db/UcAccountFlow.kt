/*
 * Each collect call subscribes to upstream again with a fresh UcAccountCollector, so decryption
 * runs separately for every collector rather than once and shared.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits each upstream UC account decrypted. */
class UcAccountFlow(
    private val upstream: Flow<UCAccountEntity?>,
    private val raw: UCAccountDao,
    private val cipher: CredentialCipher,
) : Flow<UCAccountEntity?> {
    override suspend fun collect(collector: FlowCollector<UCAccountEntity?>) {
        upstream.collect(UcAccountCollector(collector, raw, cipher))
    }
}
