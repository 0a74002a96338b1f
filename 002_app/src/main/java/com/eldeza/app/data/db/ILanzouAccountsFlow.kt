/*
 * Wraps an account-list flow so that each collection sends every emitted list through
 * ILanzouObserveAccountsCollector, which is given the raw DAO and cipher before values reach the
 * caller's collector.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ILanzouAccountsFlow(
    private val flow: Flow<List<ILanzouAccountEntity>>,
    private val raw: ILanzouAccountDao,
    private val cipher: CredentialCipher
) : Flow<List<ILanzouAccountEntity>> {
    override suspend fun collect(collector: FlowCollector<List<ILanzouAccountEntity>>) {
        flow.collect(ILanzouObserveAccountsCollector(collector, raw, cipher))
    }
}
