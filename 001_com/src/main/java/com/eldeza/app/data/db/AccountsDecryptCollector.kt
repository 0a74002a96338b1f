/*
 * Turns each upstream value into a list of decrypted accounts and emits that list downstream.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

/** Maps each upstream list to a decrypted [XunleiAccountEntity] list (dropping null results). */
internal class AccountsDecryptCollector(
    private val downstream: FlowCollector<List<XunleiAccountEntity>>,
    private val dao: XunleiAccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A non-List value throws ClassCastException here; element types are checked only as each
        // row is read.
        val src = value as List<XunleiAccountEntity>
        val out = buildList(src.size) {
            for (a in src) {
                // Null decryption results are dropped, so three rows with one null result emit
                // two.
                SecureAccountDaos.decryptXunlei(dao, cipher, a)?.let { add(it) }
            }
        }
        downstream.emit(out)
    }
}
