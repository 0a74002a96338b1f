package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

/** Encrypts [account] and persists it. */
internal suspend fun upsertXunleiAccount(
    dao: XunleiAccountDao,
    cipher: CredentialCipher,
    account: XunleiAccountEntity,
) {
    // Writes go through encryptXunlei first, so upsert receives the cipher's output rather than
    // the caller's entity.
    dao.upsert(SecureAccountDaos.encryptXunlei(cipher, account))
}
