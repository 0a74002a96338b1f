/*
 * Decrypts each UC account arriving from an upstream flow via SecureAccountDaos.decryptUc, then
 * passes it to the wrapped downstream collector.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

class UcAccountCollector(
    private val collector: FlowCollector<UCAccountEntity?>,
    private val raw: UCAccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<UCAccountEntity?> {
    override suspend fun emit(value: UCAccountEntity?) {
        // A null upstream value skips decryption and is forwarded as null.
        collector.emit(value?.let { SecureAccountDaos.decryptUc(raw, cipher, it) })
    }
}
