/*
 * Decrypts each list emitted to it with SecureAccountDaos.decryptVideo and forwards the result
 * downstream; SecureVideoAccountFlow wraps collectors with it.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

class SecureVideoAccountCollector(
    private val downstream: FlowCollector<List<VideoAccountEntity>>,
    private val raw: VideoAccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<List<VideoAccountEntity>> {
    override suspend fun emit(value: List<VideoAccountEntity>) {
        // Rows whose decryption returns null are left out.
        downstream.emit(value.mapNotNull { SecureAccountDaos.decryptVideo(raw, cipher, it) })
    }
}
