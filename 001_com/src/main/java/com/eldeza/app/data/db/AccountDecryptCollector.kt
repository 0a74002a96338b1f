package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

// Decrypts each emitted account before passing it on; a null account is passed on as null.
class AccountDecryptCollector(private val collector: FlowCollector<C139AccountEntity?>, private val dao: C139AccountDao, private val cipher: CredentialCipher) : FlowCollector<C139AccountEntity?> {
    override suspend fun emit(value: C139AccountEntity?) {
        // An account that decrypts to null is also emitted as null, indistinguishable from no
        // account.
        collector.emit(value?.let { SecureAccountDaos.decryptC139(dao, cipher, it) })
    }
}
