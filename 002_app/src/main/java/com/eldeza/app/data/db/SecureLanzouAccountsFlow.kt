/*
 * Wraps the raw account-list flow so that each collection installs a
 * SecureLanzouAccountsCollector. That collector decrypts every emitted list and drops the accounts
 * that fail to decrypt.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SecureLanzouAccountsFlow(
    private val flow: Flow<List<LanzouAccountEntity>>,
    private val raw: LanzouAccountDao,
    private val cipher: CredentialCipher,
) : Flow<List<LanzouAccountEntity>> {
    override suspend fun collect(collector: FlowCollector<List<LanzouAccountEntity>>) {
        flow.collect(SecureLanzouAccountsCollector(collector, raw, cipher))
    }
}
