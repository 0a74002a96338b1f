/*
 * Forwards single nullable account rows from upstream, each one decrypted on the way downstream.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

/** Decrypts each upstream [XunleiAccountEntity] row, passing `null` rows through. */
internal class XunleiAccountDecryptCollector(
    private val downstream: FlowCollector<XunleiAccountEntity?>,
    private val dao: XunleiAccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // There is exactly one downstream emit per upstream value, and both a null row and a null
        // decryption result emit null.
        downstream.emit(
            (value as XunleiAccountEntity?)?.let { SecureAccountDaos.decryptXunlei(dao, cipher, it) },
        )
    }
}
