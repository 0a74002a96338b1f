/*
 * Each collect starts a fresh upstream collection, and SecureILanzouObserveAccountsCollector
 * decrypts every list before it reaches the caller.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SecureILanzouObserveAccountsFlow(
    private val upstream: Flow<List<ILanzouAccountEntity>>,
    private val dao: ILanzouAccountDao,
    private val cipher: CredentialCipher,
) : Flow<List<ILanzouAccountEntity>> {
    override suspend fun collect(collector: FlowCollector<List<ILanzouAccountEntity>>) {
        upstream.collect(SecureILanzouObserveAccountsCollector(collector, dao, cipher))
    }
}
