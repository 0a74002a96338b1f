/*
 * Wraps a FlowCollector so each emitted Pan123 account is first decrypted via
 * SecureAccountDaos.decryptPan123; null values, and rows that decrypt to null, reach the
 * downstream collector as null.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

internal class SecurePan123ObserveAccountCollector(
    private val collector: FlowCollector<Pan123AccountEntity?>,
    private val dao: Pan123AccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<Pan123AccountEntity?> {
    override suspend fun emit(value: Pan123AccountEntity?) {
        val decoded = value?.let { SecureAccountDaos.decryptPan123(dao, cipher, it) }
        collector.emit(decoded)
    }
}
