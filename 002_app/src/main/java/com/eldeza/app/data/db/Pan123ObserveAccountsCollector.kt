/*
 * Decrypts each account list from upstream and drops entries whose decryption returns null before
 * forwarding the list downstream.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

import kotlinx.coroutines.flow.FlowCollector

internal class Pan123ObserveAccountsCollector<T>(
    private val downstream: FlowCollector<List<Pan123AccountEntity>>,
    private val dao: Pan123AccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast expects upstream to emit a list of Pan123AccountEntity.
        @Suppress("UNCHECKED_CAST")
        val list = (value as List<Pan123AccountEntity>).mapNotNull { entity ->
            SecureAccountDaos.decryptPan123(dao, cipher, entity)
        }
        downstream.emit(list)
    }
}
