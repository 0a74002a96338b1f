/*
 * Wraps videoDecryptBody in SecureAccountDaos.decryptOrNull, returning a coroutine-scope lambda
 * that yields the decrypted video entity or null.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.CoroutineScope

internal fun videoDecryptScope(stored: VideoAccountEntity, cipher: CredentialCipher, raw: VideoAccountDao): suspend CoroutineScope.() -> VideoAccountEntity? = {
    SecureAccountDaos.decryptOrNull(videoDecryptBody(stored, cipher, raw))
}
