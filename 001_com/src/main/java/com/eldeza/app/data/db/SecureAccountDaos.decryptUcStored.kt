package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

internal suspend fun decryptUcStored(
  stored: UCAccountEntity,
  cipher: CredentialCipher,
  raw: UCAccountDao,
): UCAccountEntity {
  val decrypted =
    stored.copy(
      cookie = cipher.decrypt(stored.cookie, "uc.cookie"),
    )
  // A plaintext value is written back encrypted.
  if (!cipher.isEncrypted(stored.cookie)) {
    raw.upsert(encryptUc(cipher = cipher, entity = decrypted))
  }
  // The caller always gets the plaintext cookie, even when the row was just re-encrypted.
  return decrypted
}
