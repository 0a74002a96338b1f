package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits each upstream account decrypted; a missing account is passed on as null. */
class DecryptingLanzouAccountFlow(
    private val upstream: Flow<LanzouAccountEntity?>,
    private val dao: LanzouAccountDao,
    private val cipher: CredentialCipher,
) : Flow<LanzouAccountEntity?> {
    override suspend fun collect(collector: FlowCollector<LanzouAccountEntity?>) {
        // Each upstream value is emitted once, in order. An account that decryptLanzou returns
        // null for arrives as null, just like a missing one.
        upstream.collect { collector.emit(it?.let { account -> SecureAccountDaos.decryptLanzou(dao, cipher, account) }) }
    }
}
