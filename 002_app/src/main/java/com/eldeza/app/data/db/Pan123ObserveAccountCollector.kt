/*
 * Decrypts each value from an upstream flow and forwards it to the downstream collector for
 * Pan123ObserveAccountFlow.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

import kotlinx.coroutines.flow.FlowCollector

internal class Pan123ObserveAccountCollector<T>(
    private val downstream: FlowCollector<Pan123AccountEntity?>,
    private val dao: Pan123AccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast expects an entity or null; null skips decryption and is sent on as null.
        @Suppress("UNCHECKED_CAST")
        val entity = (value as Pan123AccountEntity?)?.let { account ->
            SecureAccountDaos.decryptPan123(dao, cipher, account)
        }
        downstream.emit(entity)
    }
}
