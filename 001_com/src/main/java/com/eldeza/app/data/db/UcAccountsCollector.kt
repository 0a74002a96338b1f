/*
 * Decrypts each UC account list from UcAccountsFlow's upstream and forwards it downstream,
 * dropping entries for which decryptUc returns null, so lists may shrink.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

class UcAccountsCollector(
    private val collector: FlowCollector<List<UCAccountEntity>>,
    private val raw: UCAccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<List<UCAccountEntity>> {
    override suspend fun emit(value: List<UCAccountEntity>) {
        collector.emit(value.mapNotNull { SecureAccountDaos.decryptUc(raw, cipher, it) })
    }
}
