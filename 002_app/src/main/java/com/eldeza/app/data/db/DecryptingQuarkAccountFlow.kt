/*
 * Wraps a Quark account stream so that each non-null entity passes through
 * SecureAccountDaos.decryptQuark before it reaches the collector, while null emissions pass
 * through unchanged.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DecryptingQuarkAccountFlow(
    private val flow: Flow<QuarkAccountEntity?>,
    private val raw: QuarkAccountDao,
    private val cipher: CredentialCipher,
) : Flow<QuarkAccountEntity?> {
    override suspend fun collect(collector: FlowCollector<QuarkAccountEntity?>) {
        // Decryption runs in the collector's coroutine, once for each upstream emission.
        flow.collect { collector.emit(it?.let { account -> SecureAccountDaos.decryptQuark(raw, cipher, account) }) }
    }
}
