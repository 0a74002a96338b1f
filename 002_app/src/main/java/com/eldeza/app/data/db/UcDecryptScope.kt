/*
 * Wraps ucDecryptBody in SecureAccountDaos.decryptOrNull; the body decrypts the cookie and upserts
 * an encrypted copy when storage held it unencrypted.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.CoroutineScope

internal fun ucDecryptScope(stored: UCAccountEntity, cipher: CredentialCipher, raw: UCAccountDao): suspend CoroutineScope.() -> UCAccountEntity? = {
    SecureAccountDaos.decryptOrNull(ucDecryptBody(stored, cipher, raw))
}
