package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

/** Decrypts every account of an emitted list, dropping those that yield null. */
internal class ILanzouObserveAccountsCollector(
    private val downstream: FlowCollector<List<ILanzouAccountEntity>>,
    private val dao: ILanzouAccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<List<ILanzouAccountEntity>> {
    /**
     * A list is emitted even when every account is dropped, so downstream may get an empty list.
     */
    override suspend fun emit(value: List<ILanzouAccountEntity>) {
        downstream.emit(value.mapNotNull { SecureAccountDaos.decryptILanzou(dao, cipher, it) })
    }
}
