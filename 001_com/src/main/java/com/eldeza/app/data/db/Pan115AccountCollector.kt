/*
 * Wraps a downstream collector and decrypts each non-null account with
 * SecureAccountDaos.decryptPan115 before passing it on; null values pass through unchanged.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

internal class Pan115AccountCollector<T>(
    private val collector: FlowCollector<Pan115AccountEntity?>,
    private val dao: Pan115AccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // The upstream must emit Pan115AccountEntity or null, because any other value fails this
        // cast.
        val acc = value as Pan115AccountEntity?
        collector.emit(acc?.let { SecureAccountDaos.decryptPan115(dao, cipher, it) })
    }
}
