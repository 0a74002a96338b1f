package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

/** 解密一条 Quark；存储值尚未加密时，加密后写回 */
internal fun quarkDecryptBody(stored: QuarkAccountEntity, cipher: CredentialCipher, raw: QuarkAccountDao): suspend () -> QuarkAccountEntity = {
    val plain = stored.copy(cookie = cipher.decrypt(stored.cookie, "quark.cookie"))
    if (!cipher.isEncrypted(stored.cookie)) raw.upsert(SecureAccountDaos.encryptQuark(cipher, plain))
    plain
}
