/*
 * Decrypts each account list with the cipher before forwarding it to the wrapped downstream
 * collector.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

class ObserveAccountsCollector(
    private val downstream: FlowCollector<List<Pan115AccountEntity>>,
    private val raw: Pan115AccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<List<Pan115AccountEntity>> {
    override suspend fun emit(value: List<Pan115AccountEntity>) {
        // mapNotNull drops entries whose decryption returns null, so the forwarded list can be
        // shorter than the upstream one.
        downstream.emit(value.mapNotNull { SecureAccountDaos.decryptPan115(raw, cipher, it) })
    }
}
