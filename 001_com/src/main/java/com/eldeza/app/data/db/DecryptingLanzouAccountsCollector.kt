package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

/** Decrypts each account of an emitted list, dropping the ones that fail, before passing the list on. */
class DecryptingLanzouAccountsCollector(
    private val collector: FlowCollector<List<LanzouAccountEntity>>,
    private val dao: LanzouAccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<List<LanzouAccountEntity>> {
    override suspend fun emit(value: List<LanzouAccountEntity>) {
        // Accounts that decryptLanzou returns null for are dropped; an empty list is still
        // emitted.
        collector.emit(value.mapNotNull { SecureAccountDaos.decryptLanzou(dao, cipher, it) })
    }
}
