/*
 * Runs the Baidu decrypt-and-migrate block inside SecureAccountDaos.decryptOrNull, so callers
 * receive the plaintext entity or null.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

/** 解密失败时返回 null */
internal class DecryptBaiduAccountOrNull(
    private val stored: BaiduAccountEntity,
    private val cipher: CredentialCipher,
    private val raw: BaiduAccountDao,
) {
    suspend operator fun invoke(): BaiduAccountEntity? =
        SecureAccountDaos.decryptOrNull {
            DecryptBaiduAccountBlock(stored, cipher, raw)()
        }
}
