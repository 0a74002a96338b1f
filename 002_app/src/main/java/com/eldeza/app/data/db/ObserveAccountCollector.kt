package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

/**
 * Decrypts each emitted account (if any) with [cipher] before passing it on
 * to [downstream].
 */
class ObserveAccountCollector(
    private val downstream: FlowCollector<Pan115AccountEntity?>,
    private val raw: Pan115AccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<Pan115AccountEntity?> {
    /**
     * A null row, or one decryptPan115 returns null for, still reaches downstream as null; no
     * emission is skipped.
     */
    override suspend fun emit(value: Pan115AccountEntity?) {
        downstream.emit(value?.let { SecureAccountDaos.decryptPan115(raw, cipher, it) })
    }
}
