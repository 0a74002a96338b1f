package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stays on Dispatchers.IO because a plaintext row triggers a database upsert.
 */
private suspend fun decryptPan123(
  stored: Pan123AccountEntity,
  cipher: CredentialCipher,
  raw: Pan123AccountDao,
): Pan123AccountEntity? =
  withContext(Dispatchers.IO) {
    decryptOrNull {
      decryptPan123Stored(stored = stored, cipher = cipher, raw = raw)
    }
  }
