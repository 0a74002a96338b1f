/*
 * Runs the C139 decrypt-and-migrate block inside SecureAccountDaos.decryptOrNull, returning the
 * decrypted entity or null when decryption fails.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

internal class DecryptC139AccountOrNull(
    private val stored: C139AccountEntity,
    private val cipher: CredentialCipher,
    private val raw: C139AccountDao,
) {
    suspend operator fun invoke(): C139AccountEntity? =
        SecureAccountDaos.decryptOrNull {
            DecryptC139AccountBlock(stored, cipher, raw)()
        }
}
