package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

// Decrypts every account of an emitted list; accounts that decrypt to null are dropped.
class AccountListDecryptCollector(private val collector: FlowCollector<List<C139AccountEntity>>, private val dao: C139AccountDao, private val cipher: CredentialCipher) : FlowCollector<List<C139AccountEntity>> {
    override suspend fun emit(value: List<C139AccountEntity>) {
        // The emitted list can be shorter than the stored one; an empty upstream list emits empty.
        collector.emit(value.mapNotNull { SecureAccountDaos.decryptC139(dao, cipher, it) })
    }
}
