/*
 * Builds a cold flow: each collect subscribes to source through a Pan123ObserveAccountCollector,
 * so every account is decrypted with dao and cipher before it reaches the caller's collector.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits each upstream account after decrypting its credentials. */
internal class Pan123ObserveAccountFlow(
    private val source: Flow<Pan123AccountEntity?>,
    private val dao: Pan123AccountDao,
    private val cipher: CredentialCipher,
) : Flow<Pan123AccountEntity?> {
    override suspend fun collect(collector: FlowCollector<Pan123AccountEntity?>) {
        // Nothing runs until collect is called, and each collector starts its own collection of
        // source.
        source.collect(
            Pan123ObserveAccountCollector(
                downstream = collector,
                dao = dao,
                cipher = cipher,
            ),
        )
    }
}
