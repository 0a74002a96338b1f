package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

internal suspend fun decryptQuarkStored(
  stored: QuarkAccountEntity,
  cipher: CredentialCipher,
  raw: QuarkAccountDao,
): QuarkAccountEntity {
  // Also runs on plaintext cookies; the write-back below needs decrypt to pass them through.
  val decrypted =
    stored.copy(
      cookie = cipher.decrypt(stored.cookie, "quark.cookie"),
    )
  // A plaintext value is written back encrypted.
  if (!cipher.isEncrypted(stored.cookie)) {
    raw.upsert(encryptQuark(cipher = cipher, entity = decrypted))
  }
  return decrypted
}
