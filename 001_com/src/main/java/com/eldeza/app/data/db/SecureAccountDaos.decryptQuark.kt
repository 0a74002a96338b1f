package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uses Dispatchers.IO because a plaintext cookie triggers a database upsert before returning.
 */
private suspend fun decryptQuark(
  stored: QuarkAccountEntity,
  cipher: CredentialCipher,
  raw: QuarkAccountDao,
): QuarkAccountEntity? =
  withContext(Dispatchers.IO) {
    decryptOrNull {
      decryptQuarkStored(stored = stored, cipher = cipher, raw = raw)
    }
  }
