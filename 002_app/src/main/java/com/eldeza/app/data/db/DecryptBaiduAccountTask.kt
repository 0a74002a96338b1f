/*
 * Runs the Baidu decrypt action inside SecureAccountDaos.decryptOrNull, creating a new action on
 * each call.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

/** 解密百度账号，失败时返回 null。 */
internal class DecryptBaiduAccountTask(
    private val stored: BaiduAccountEntity,
    private val cipher: CredentialCipher,
    private val raw: BaiduAccountDao,
) {
    suspend operator fun invoke(): BaiduAccountEntity? =
        SecureAccountDaos.decryptOrNull {
            DecryptBaiduAccountAction(stored, cipher, raw).invoke()
        }
}
