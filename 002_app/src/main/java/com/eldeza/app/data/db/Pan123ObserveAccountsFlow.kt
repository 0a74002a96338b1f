/*
 * Adapts an account-list flow: each collect wraps the caller's collector in a
 * Pan123ObserveAccountsCollector and subscribes to source with it, passing along dao and cipher.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits each upstream account list with credentials decrypted, dropping entries that fail. */
internal class Pan123ObserveAccountsFlow(
    private val source: Flow<List<Pan123AccountEntity>>,
    private val dao: Pan123AccountDao,
    private val cipher: CredentialCipher,
) : Flow<List<Pan123AccountEntity>> {
    override suspend fun collect(collector: FlowCollector<List<Pan123AccountEntity>>) {
        // Each emission waits on the downstream emit, so the next list is decrypted only after the
        // collector has handled the current one.
        source.collect(
            Pan123ObserveAccountsCollector(
                downstream = collector,
                dao = dao,
                cipher = cipher,
            ),
        )
    }
}
