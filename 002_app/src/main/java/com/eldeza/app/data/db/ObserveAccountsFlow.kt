/*
 * Wraps a flow of account lists and re-emits each list with every entry passed through
 * decryptC139, using the DAO and cipher.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveAccountsFlow(
    private val source: Flow<List<C139AccountEntity>>,
    private val dao: C139AccountDao,
    private val cipher: CredentialCipher,
) : Flow<List<C139AccountEntity>> {
    /**
     * Each upstream list yields exactly one emission, so an empty list is re-emitted as empty.
     */
    override suspend fun collect(collector: FlowCollector<List<C139AccountEntity>>) {
        source.collect { encrypted ->
            // Accounts that fail to decrypt are dropped from the list
            collector.emit(encrypted.mapNotNull { SecureAccountDaos.decryptC139(dao, cipher, it) })
        }
    }
}
