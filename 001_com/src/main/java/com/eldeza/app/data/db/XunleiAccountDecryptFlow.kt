package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps an upstream source of single Xunlei account rows into decrypted rows:
 * - `null` row / `null` decryption result → `null`
 */
internal class XunleiAccountDecryptFlow(
    private val upstream: Flow<Any?>,
    private val dao: XunleiAccountDao,
    private val cipher: CredentialCipher,
) : Flow<XunleiAccountEntity?> {
    /**
     * Each collect call collects upstream again through a fresh AccountDecryptCollector, so every
     * row is decrypted as it arrives.
     */
    override suspend fun collect(collector: FlowCollector<XunleiAccountEntity?>) {
        upstream.collect(XunleiAccountDecryptCollector(collector, dao, cipher))
    }
}
