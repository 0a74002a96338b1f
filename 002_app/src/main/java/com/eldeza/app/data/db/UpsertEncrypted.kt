package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

/** Helper that writes an [Pan115AccountEntity] through the cipher to the raw DAO. */
internal suspend fun upsertEncrypted(
    raw: Pan115AccountDao,
    cipher: CredentialCipher,
    account: Pan115AccountEntity,
) {
    // raw receives only the encryptPan115 result, never the account as passed in.
    raw.upsert(SecureAccountDaos.encryptPan115(cipher, account))
}
