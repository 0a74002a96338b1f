package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

/** 解密一条 UC；存储值尚未加密时，加密后写回 */
internal fun ucDecryptBody(stored: UCAccountEntity, cipher: CredentialCipher, raw: UCAccountDao): suspend () -> UCAccountEntity = {
    val plain = stored.copy(cookie = cipher.decrypt(stored.cookie, "uc.cookie"))
    if (!cipher.isEncrypted(stored.cookie)) raw.upsert(SecureAccountDaos.encryptUc(cipher, plain))
    plain
}
