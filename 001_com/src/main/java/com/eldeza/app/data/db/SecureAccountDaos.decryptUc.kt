package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on Dispatchers.IO because reading may also upsert the row.
 */
private suspend fun decryptUc(
  stored: UCAccountEntity,
  cipher: CredentialCipher,
  raw: UCAccountDao,
): UCAccountEntity? =
  withContext(Dispatchers.IO) {
    decryptOrNull {
      decryptUcStored(stored = stored, cipher = cipher, raw = raw)
    }
  }
