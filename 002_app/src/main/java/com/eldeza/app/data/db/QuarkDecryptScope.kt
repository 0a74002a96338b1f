/*
 * Wraps quarkDecryptBody, which decrypts the cookie and writes unencrypted stored values back
 * encrypted, in SecureAccountDaos.decryptOrNull for a nullable result.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.CoroutineScope

internal fun quarkDecryptScope(stored: QuarkAccountEntity, cipher: CredentialCipher, raw: QuarkAccountDao): suspend CoroutineScope.() -> QuarkAccountEntity? = {
    SecureAccountDaos.decryptOrNull(quarkDecryptBody(stored, cipher, raw))
}
