/*
 * Wraps a flow of account lists so that collecting it sends every upstream list through
 * XunleiObserveAccountsCollector, which gives the caller decrypted lists.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class XunleiObserveAccountsFlow(
    private val flow: Flow<List<XunleiAccountEntity>>,
    private val raw: XunleiAccountDao,
    private val cipher: CredentialCipher,
) : Flow<List<XunleiAccountEntity>> {
    override suspend fun collect(collector: FlowCollector<List<XunleiAccountEntity>>) {
        // Each collect call builds a fresh collector around the caller's, so the DAO and cipher
        // are shared across collections but no state is kept between them.
        flow.collect(XunleiObserveAccountsCollector(collector, raw, cipher))
    }
}
