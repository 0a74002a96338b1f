/*
 * Adapts the single-account flow so that each collection of the raw flow decrypts every emitted
 * entity before the downstream collector receives it.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Decrypts each emitted account before passing it downstream.
internal class SecureLanzouAccountFlow(
    private val flow: Flow<LanzouAccountEntity?>,
    private val raw: LanzouAccountDao,
    private val cipher: CredentialCipher,
) : Flow<LanzouAccountEntity?> {
    override suspend fun collect(collector: FlowCollector<LanzouAccountEntity?>) {
        // A null entity, or one for which decryptLanzou returns null, is forwarded as null rather
        // than skipped.
        flow.collect { entity ->
            collector.emit(entity?.let { SecureAccountDaos.decryptLanzou(raw, cipher, it) })
        }
    }
}
