/*
 * Wraps a downstream collector so that each account emitted upstream is decrypted with
 * SecureAccountDaos.decryptXunlei before it is passed on.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

internal class XunleiObserveAccountCollector(
    private val collector: FlowCollector<XunleiAccountEntity?>,
    private val raw: XunleiAccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<XunleiAccountEntity?> {
    override suspend fun emit(value: XunleiAccountEntity?) {
        // A null account is forwarded as null without calling decryptXunlei.
        collector.emit(value?.let { SecureAccountDaos.decryptXunlei(raw, cipher, it) })
    }
}
