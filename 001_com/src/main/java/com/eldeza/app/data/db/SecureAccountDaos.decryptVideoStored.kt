package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

internal suspend fun decryptVideoStored(
  stored: VideoAccountEntity,
  cipher: CredentialCipher,
  raw: VideoAccountDao,
): VideoAccountEntity {
  // Decrypt also sees plaintext cookies here; the migration below depends on it passing them
  // through.
  val decrypted =
    stored.copy(
      cookie = cipher.decrypt(stored.cookie, "video.cookie"),
    )
  // A plaintext value is written back encrypted.
  if (!cipher.isEncrypted(stored.cookie)) {
    raw.upsert(encryptVideo(cipher = cipher, entity = decrypted))
  }
  return decrypted
}
