/*
 * Sits between a stored-account flow and its consumer: each non-null value is decrypted through
 * SecureAccountDaos, and null is passed straight through.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

class LanzouAccountFlowCollector<T>(
    private val downstream: FlowCollector<LanzouAccountEntity?>,
    private val raw: LanzouAccountDao,
    private val cipher: CredentialCipher
) : FlowCollector<T?> {
    override suspend fun emit(value: T?) {
        // The cast is checked against LanzouAccountEntity at runtime, so a non-null value of
        // another type throws ClassCastException.
        val entity = (value as LanzouAccountEntity?)?.let {
            SecureAccountDaos.decryptLanzou(raw, cipher, it)
        }
        downstream.emit(entity)
    }
}
