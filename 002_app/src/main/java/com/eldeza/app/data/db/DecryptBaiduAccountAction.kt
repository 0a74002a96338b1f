/*
 * Decrypts a stored Baidu account's cookie and returns the decrypted copy, saving an encrypted
 * record back when needed.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

/** 百度账号解密并升级明文字段。 */
internal class DecryptBaiduAccountAction(
    private val stored: BaiduAccountEntity,
    private val cipher: CredentialCipher,
    private val raw: BaiduAccountDao,
) {
    suspend operator fun invoke(): BaiduAccountEntity {
        val plain = stored.copy(cookie = cipher.decrypt(stored.cookie, "baidu.cookie"))
        // Checks the original stored cookie, so a plaintext cookie is replaced by its encrypted
        // form after one read.
        if (!cipher.isEncrypted(stored.cookie)) {
            raw.upsert(SecureAccountDaos.encryptBaidu(cipher, plain))
        }
        return plain
    }
}
