/*
 * Encrypts the account with the cipher through SecureAccountDaos.encryptXunlei, then upserts the
 * encrypted copy through the raw DAO.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

internal suspend fun upsertXunleiAccount(
    raw: XunleiAccountDao,
    cipher: CredentialCipher,
    account: XunleiAccountEntity,
) {
    raw.upsert(SecureAccountDaos.encryptXunlei(cipher, account))
}
