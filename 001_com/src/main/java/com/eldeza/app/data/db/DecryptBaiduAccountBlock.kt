/*
 * Decrypts a stored Baidu account's cookie. If the stored cookie was not yet encrypted, it writes
 * an encrypted copy back through the raw DAO, then returns the plaintext entity.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

internal class DecryptBaiduAccountBlock(
    private val stored: BaiduAccountEntity,
    private val cipher: CredentialCipher,
    private val raw: BaiduAccountDao,
) {
    suspend operator fun invoke(): BaiduAccountEntity {
        val plaintext = stored.copy(
            cookie = cipher.decrypt(stored.cookie, "baidu.cookie"),
        )
        if (!cipher.isEncrypted(stored.cookie)) {
            raw.upsert(SecureAccountDaos.encryptBaidu(cipher, plaintext))
        }
        return plaintext
    }
}
