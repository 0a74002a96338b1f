/*
 * Decrypts every account in each emitted list with SecureAccountDaos.decryptXunlei before the list
 * goes downstream.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

internal class XunleiObserveAccountsCollector(
    private val collector: FlowCollector<List<XunleiAccountEntity>>,
    private val raw: XunleiAccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<List<XunleiAccountEntity>> {
    override suspend fun emit(value: List<XunleiAccountEntity>) {
        // mapNotNull drops any account whose decryption gives null, so the output list can be
        // shorter than the input, and an empty list stays empty.
        collector.emit(value.mapNotNull { SecureAccountDaos.decryptXunlei(raw, cipher, it) })
    }
}
