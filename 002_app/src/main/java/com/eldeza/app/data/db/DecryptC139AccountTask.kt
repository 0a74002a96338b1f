/*
 * Runs the C139 decrypt action inside SecureAccountDaos.decryptOrNull, creating a new action on
 * each call.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

/** 解密移动云盘账号，失败时返回 null。 */
internal class DecryptC139AccountTask(
    private val stored: C139AccountEntity,
    private val cipher: CredentialCipher,
    private val raw: C139AccountDao,
) {
    suspend operator fun invoke(): C139AccountEntity? =
        SecureAccountDaos.decryptOrNull {
            DecryptC139AccountAction(stored, cipher, raw).invoke()
        }
}
