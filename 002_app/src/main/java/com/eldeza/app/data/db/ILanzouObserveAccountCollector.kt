/*
 * Sits between a source flow of stored accounts and its real collector, running each non-null
 * emitted entity through SecureAccountDaos.decryptILanzou with the given DAO and cipher.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

/** Decrypts each emitted account before passing it downstream; null passes through. */
internal class ILanzouObserveAccountCollector(
    private val downstream: FlowCollector<ILanzouAccountEntity?>,
    private val dao: ILanzouAccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<ILanzouAccountEntity?> {
    override suspend fun emit(value: ILanzouAccountEntity?) {
        // If decryption returns null for a present entity, downstream still receives null rather
        // than skipping the emission.
        downstream.emit(value?.let { SecureAccountDaos.decryptILanzou(dao, cipher, it) })
    }
}
