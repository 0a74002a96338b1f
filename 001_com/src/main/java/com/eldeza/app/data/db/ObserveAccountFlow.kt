/*
 * Wraps an observed single-account flow so each emitted row reaches the collector decrypted.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class QuarkAccountFlow(
    private val flow: Flow<QuarkAccountEntity?>,
    private val dao: QuarkAccountDao,
    private val cipher: CredentialCipher,
) : Flow<QuarkAccountEntity?> {
    override suspend fun collect(collector: FlowCollector<QuarkAccountEntity?>) {
        // A null row passes through as null without calling decryptQuark.
        flow.collect { raw ->
            collector.emit(raw?.let { SecureAccountDaos.decryptQuark(dao, cipher, it) })
        }
    }
}
