/*
 * Stores an account by encrypting it first and passing the encrypted entity to the DAO's upsert.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

internal suspend fun upsertQuarkAccount(
    dao: QuarkAccountDao,
    cipher: CredentialCipher,
    account: QuarkAccountEntity,
) {
    dao.upsert(SecureAccountDaos.encryptQuark(cipher, account))
}
