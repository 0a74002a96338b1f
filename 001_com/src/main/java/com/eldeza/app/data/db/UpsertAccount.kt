package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

// Encrypts the account's credentials before storing it.
internal suspend fun upsertAccount(dao: C139AccountDao, cipher: CredentialCipher, account: C139AccountEntity) {
    // Stored rows hold encrypted credentials; the decrypting flows reverse this on read.
    dao.upsert(SecureAccountDaos.encryptC139(cipher, account))
}
