package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

/** 解密一条 Video；存储值尚未加密时，加密后写回 */
internal fun videoDecryptBody(stored: VideoAccountEntity, cipher: CredentialCipher, raw: VideoAccountDao): suspend () -> VideoAccountEntity = {
    val plain = stored.copy(cookie = cipher.decrypt(stored.cookie, "video.cookie"))
    if (!cipher.isEncrypted(stored.cookie)) raw.upsert(SecureAccountDaos.encryptVideo(cipher, plain))
    plain
}
