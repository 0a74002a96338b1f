/*
 * Wraps a video account flow so that each collector is wrapped in a SecureVideoAccountCollector
 * and receives every emitted list already decrypted.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SecureVideoAccountFlow(
    private val source: Flow<List<VideoAccountEntity>>,
    private val raw: VideoAccountDao,
    private val cipher: CredentialCipher,
) : Flow<List<VideoAccountEntity>> {
    override suspend fun collect(collector: FlowCollector<List<VideoAccountEntity>>) {
        source.collect(SecureVideoAccountCollector(collector, raw, cipher))
    }
}
