/*
 * Used by SecureILanzouObserveAccountsFlow to decrypt each account list from upstream before
 * forwarding it.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

internal class SecureILanzouObserveAccountsCollector(
    private val downstream: FlowCollector<List<ILanzouAccountEntity>>,
    private val dao: ILanzouAccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<List<ILanzouAccountEntity>> {
    // Entries that fail to decrypt are dropped from the emitted list.
    override suspend fun emit(value: List<ILanzouAccountEntity>) {
        // An empty upstream list is still emitted as an empty list.
        downstream.emit(value.mapNotNull { SecureAccountDaos.decryptILanzou(dao, cipher, it) })
    }
}
