/*
 * Adapts a single-account flow so that collectors receive decrypted values, by collecting the
 * wrapped flow through XunleiObserveAccountCollector.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class XunleiObserveAccountFlow(
    private val flow: Flow<XunleiAccountEntity?>,
    private val raw: XunleiAccountDao,
    private val cipher: CredentialCipher,
) : Flow<XunleiAccountEntity?> {
    override suspend fun collect(collector: FlowCollector<XunleiAccountEntity?>) {
        // Each call collects the wrapped flow again, using a new wrapper around the caller's
        // collector.
        flow.collect(XunleiObserveAccountCollector(collector, raw, cipher))
    }
}
