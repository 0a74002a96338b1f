/*
 * Encrypts an account with SecureAccountDaos.encryptUc, then upserts that result through the DAO.
 */
@file:JvmName("UpsertUcAccountKt")

package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

suspend fun upsertAccount(
    dao: UCAccountDao,
    cipher: CredentialCipher,
    account: UCAccountEntity,
) {
    val encrypted = SecureAccountDaos.encryptUc(cipher, account)
    dao.upsert(encrypted)
}
