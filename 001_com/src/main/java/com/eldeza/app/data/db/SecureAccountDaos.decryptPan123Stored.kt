package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

internal suspend fun decryptPan123Stored(
  stored: Pan123AccountEntity,
  cipher: CredentialCipher,
  raw: Pan123AccountDao,
): Pan123AccountEntity {
  // Runs even on plaintext tokens; the write-back below relies on decrypt passing those through.
  val decrypted =
    stored.copy(
      accessToken = cipher.decrypt(stored.accessToken, "pan123.accessToken"),
    )
  // A plaintext value is written back encrypted.
  if (!cipher.isEncrypted(stored.accessToken)) {
    raw.upsert(encryptPan123(cipher = cipher, entity = decrypted))
  }
  return decrypted
}
