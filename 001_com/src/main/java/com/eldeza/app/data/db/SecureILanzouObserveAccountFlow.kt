/*
 * On each collect, this flow subscribes to the upstream account flow and wraps the caller's
 * collector so that every emitted account is decrypted first.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SecureILanzouObserveAccountFlow(
    private val upstream: Flow<ILanzouAccountEntity?>,
    private val dao: ILanzouAccountDao,
    private val cipher: CredentialCipher,
) : Flow<ILanzouAccountEntity?> {
    override suspend fun collect(collector: FlowCollector<ILanzouAccountEntity?>) {
        upstream.collect(SecureILanzouObserveAccountCollector(collector, dao, cipher))
    }
}
