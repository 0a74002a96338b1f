/*
 * Wraps a flow of account lists so that each list reaches the collector with its accounts
 * decrypted.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountListDecryptFlow(private val upstream: Flow<List<C139AccountEntity>>, private val dao: C139AccountDao, private val cipher: CredentialCipher) : Flow<List<C139AccountEntity>> {
    override suspend fun collect(collector: FlowCollector<List<C139AccountEntity>>) {
        // Each emission becomes a new list, which may be shorter than the upstream one when
        // accounts decrypt to null.
        upstream.collect(AccountListDecryptCollector(collector, dao, cipher))
    }
}
