/*
 * Decrypts each single-account value on its way downstream and is installed by
 * SecureILanzouObserveAccountFlow.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

internal class SecureILanzouObserveAccountCollector(
    private val downstream: FlowCollector<ILanzouAccountEntity?>,
    private val dao: ILanzouAccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<ILanzouAccountEntity?> {
    override suspend fun emit(value: ILanzouAccountEntity?) {
        // A null value passes through as null, and so does a null decryption result.
        downstream.emit(value?.let { SecureAccountDaos.decryptILanzou(dao, cipher, it) })
    }
}
