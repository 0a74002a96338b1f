/*
 * Wraps a flow of possibly-null account rows and re-emits each row after decryptC139 runs on it
 * with the DAO and cipher.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveAccountFlow(
    private val source: Flow<C139AccountEntity?>,
    private val dao: C139AccountDao,
    private val cipher: CredentialCipher,
) : Flow<C139AccountEntity?> {
    override suspend fun collect(collector: FlowCollector<C139AccountEntity?>) {
        // A null row is emitted as null without calling decryptC139.
        source.collect { encrypted ->
            collector.emit(encrypted?.let { SecureAccountDaos.decryptC139(dao, cipher, it) })
        }
    }
}
