package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits each upstream UC account list decrypted, dropping entries that fail to decrypt. */
class UcAccountsFlow(
    private val upstream: Flow<List<UCAccountEntity>>,
    private val raw: UCAccountDao,
    private val cipher: CredentialCipher,
) : Flow<List<UCAccountEntity>> {
    /**
     * Each collector gets its own upstream subscription and decrypts every list separately; an
     * empty list is emitted as empty.
     */
    override suspend fun collect(collector: FlowCollector<List<UCAccountEntity>>) {
        upstream.collect(UcAccountsCollector(collector, raw, cipher))
    }
}
