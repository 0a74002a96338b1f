/*
 * Decrypts a stored C139 account's cookie and authorization and returns the decrypted copy,
 * writing an encrypted record back when needed.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

/** 移动云盘账号解密，任一字段仍为明文时写回加密后的记录。 */
internal class DecryptC139AccountAction(
    private val stored: C139AccountEntity,
    private val cipher: CredentialCipher,
    private val raw: C139AccountDao,
) {
    suspend operator fun invoke(): C139AccountEntity {
        val plain = stored.copy(
            cookie = cipher.decrypt(stored.cookie, "c139.cookie"),
            authorization = cipher.decrypt(stored.authorization, "c139.authorization"),
        )
        // If either stored field is plaintext, both fields are encrypted in one upsert; when both
        // are already encrypted, nothing is written.
        if (!cipher.isEncrypted(stored.cookie) || !cipher.isEncrypted(stored.authorization)) {
            raw.upsert(SecureAccountDaos.encryptC139(cipher, plain))
        }
        return plain
    }
}
