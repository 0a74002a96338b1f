/*
 * Wraps a flow of single accounts so that each account reaches the downstream collector decrypted
 * rather than as stored.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountDecryptFlow(private val upstream: Flow<C139AccountEntity?>, private val dao: C139AccountDao, private val cipher: CredentialCipher) : Flow<C139AccountEntity?> {
    override suspend fun collect(collector: FlowCollector<C139AccountEntity?>) {
        // Decryption happens once for each upstream emission, inside this collect call.
        upstream.collect(AccountDecryptCollector(collector, dao, cipher))
    }
}
