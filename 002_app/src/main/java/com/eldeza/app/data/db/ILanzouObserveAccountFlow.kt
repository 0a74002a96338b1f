/*
 * Wraps a source account flow so that each collection routes every emission through
 * ILanzouObserveAccountCollector, which decrypts it before the caller sees it.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ILanzouObserveAccountFlow(
    private val source: Flow<ILanzouAccountEntity?>,
    private val dao: ILanzouAccountDao,
    private val cipher: CredentialCipher,
) : Flow<ILanzouAccountEntity?> {
    override suspend fun collect(collector: FlowCollector<ILanzouAccountEntity?>) {
        // Each collect call starts a fresh collection of source; nothing is shared between
        // collectors.
        source.collect(ILanzouObserveAccountCollector(collector, dao, cipher))
    }
}
