/*
 * Decrypts a stored C139 account's cookie and authorization fields, both through the same cipher.
 * If either stored field was still unencrypted, it writes an encrypted copy back through the raw
 * DAO, then returns the plaintext entity.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

internal class DecryptC139AccountBlock(
    private val stored: C139AccountEntity,
    private val cipher: CredentialCipher,
    private val raw: C139AccountDao,
) {
    suspend operator fun invoke(): C139AccountEntity {
        val plaintext = stored.copy(
            cookie = cipher.decrypt(stored.cookie, "c139.cookie"),
            authorization = cipher.decrypt(stored.authorization, "c139.authorization"),
        )
        // A single plaintext field is enough to trigger the rewrite.
        val needsMigration = !cipher.isEncrypted(stored.cookie) || !cipher.isEncrypted(stored.authorization)
        if (needsMigration) {
            raw.upsert(SecureAccountDaos.encryptC139(cipher, plaintext))
        }
        return plaintext
    }
}
