package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

/** 解密一条 Pan123；存储值尚未加密时，加密后写回 */
internal fun pan123DecryptBody(
    stored: Pan123AccountEntity,
    cipher: CredentialCipher,
    raw: Pan123AccountDao,
): suspend () -> Pan123AccountEntity = {
    val plain = stored.copy(accessToken = cipher.decrypt(stored.accessToken, "pan123.accessToken"))
    // 存储的是旧明文时，加密后写回
    if (!cipher.isEncrypted(stored.accessToken)) raw.upsert(SecureAccountDaos.encryptPan123(cipher, plain))
    plain
}
