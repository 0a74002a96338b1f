/*
 * Each collect call subscribes to the source flow again and wraps the caller's collector in
 * Pan115AccountCollector, so decryption runs per emission and only while the flow is being
 * collected.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 115 账号：将原始流中的账号解密后再发出。 */
internal class Pan115AccountFlow(
    private val flow: Flow<Pan115AccountEntity?>,
    private val dao: Pan115AccountDao,
    private val cipher: CredentialCipher,
) : Flow<Pan115AccountEntity?> {

    override suspend fun collect(collector: FlowCollector<Pan115AccountEntity?>) {
        flow.collect(Pan115AccountCollector(collector, dao, cipher))
    }
}
