/*
 * Captures one account and, when invoked, upserts the result of encryptC139 for it through the
 * DAO.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

internal class C139UpsertAction(
    private val raw: C139AccountDao,
    private val cipher: CredentialCipher,
    private val account: C139AccountEntity,
) {
    // Encrypts the account before storing it
    suspend operator fun invoke() {
        raw.upsert(SecureAccountDaos.encryptC139(cipher, account))
    }
}
