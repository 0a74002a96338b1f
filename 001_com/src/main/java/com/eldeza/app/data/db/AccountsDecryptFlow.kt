package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps an upstream source of account lists into decrypted Xunlei [XunleiAccountEntity] rows.
 * Rows whose decryption yields `null` are dropped.
 */
internal class AccountsDecryptFlow(
    private val upstream: Flow<Any?>,
    private val dao: XunleiAccountDao,
    private val cipher: CredentialCipher,
) : Flow<List<XunleiAccountEntity>> {
    /**
     * Each collect call collects upstream again; every upstream list yields exactly one emitted
     * list, so emission counts match.
     */
    override suspend fun collect(collector: FlowCollector<List<XunleiAccountEntity>>) {
        upstream.collect(AccountsDecryptCollector(collector, dao, cipher))
    }
}
