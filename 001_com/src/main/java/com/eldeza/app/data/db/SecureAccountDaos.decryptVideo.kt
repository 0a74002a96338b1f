package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dispatchers.IO is needed since a plaintext cookie is upserted during the read.
 */
private suspend fun decryptVideo(
  stored: VideoAccountEntity,
  cipher: CredentialCipher,
  raw: VideoAccountDao,
): VideoAccountEntity? =
  withContext(Dispatchers.IO) {
    decryptOrNull {
      decryptVideoStored(stored = stored, cipher = cipher, raw = raw)
    }
  }
