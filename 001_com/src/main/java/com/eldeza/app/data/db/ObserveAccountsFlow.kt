/*
 * Wraps an observed account-list flow, decrypting every emitted list before it reaches the
 * collector.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class QuarkAccountsFlow(
    private val flow: Flow<List<QuarkAccountEntity>>,
    private val dao: QuarkAccountDao,
    private val cipher: CredentialCipher,
) : Flow<List<QuarkAccountEntity>> {
    override suspend fun collect(collector: FlowCollector<List<QuarkAccountEntity>>) {
        // mapNotNull drops items whose decryption yields null, so an emitted list can be shorter
        // than the upstream one.
        flow.collect { items ->
            collector.emit(
                items.mapNotNull { item ->
                    SecureAccountDaos.decryptQuark(dao, cipher, item)
                },
            )
        }
    }
}
