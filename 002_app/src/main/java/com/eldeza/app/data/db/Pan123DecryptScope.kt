/*
 * Wraps pan123DecryptBody in a coroutine-scope lambda whose nullable result comes from passing
 * that body to SecureAccountDaos.decryptOrNull.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.CoroutineScope

internal fun pan123DecryptScope(stored: Pan123AccountEntity, cipher: CredentialCipher, raw: Pan123AccountDao): suspend CoroutineScope.() -> Pan123AccountEntity? = {
    SecureAccountDaos.decryptOrNull(pan123DecryptBody(stored, cipher, raw))
}
