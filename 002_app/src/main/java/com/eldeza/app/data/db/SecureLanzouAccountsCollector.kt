package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

// Decrypts every account of an emitted list, dropping those that fail to decrypt.
internal class SecureLanzouAccountsCollector(
    private val collector: FlowCollector<List<LanzouAccountEntity>>,
    private val raw: LanzouAccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<List<LanzouAccountEntity>> {
    override suspend fun emit(value: List<LanzouAccountEntity>) {
        // A list whose accounts all fail to decrypt is emitted empty, the same as when no accounts
        // are stored.
        collector.emit(value.mapNotNull { SecureAccountDaos.decryptLanzou(raw, cipher, it) })
    }
}
