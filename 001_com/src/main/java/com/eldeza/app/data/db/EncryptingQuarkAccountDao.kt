/*
 * Decorates a QuarkAccountDao so credentials are encrypted before they reach raw and decrypted on
 * every read, while id-based changes pass straight through. Observed flows are wrapped in
 * QuarkAccountFlow and QuarkAccountsFlow so each emission gets decrypted too.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/** Wraps [raw], encrypting credentials on write and decrypting them on read. */
class EncryptingQuarkAccountDao(
    private val raw: QuarkAccountDao,
    private val cipher: CredentialCipher,
) : QuarkAccountDao {

    override fun observeAccount(): Flow<QuarkAccountEntity?> =
        QuarkAccountFlow(raw.observeAccount(), raw, cipher)

    /**
     * Both encryption and the raw write run on the IO dispatcher, and raw only ever receives what
     * encryptQuark returns.
     */
    override suspend fun upsert(account: QuarkAccountEntity) = withContext(Dispatchers.IO) {
        raw.upsert(SecureAccountDaos.encryptQuark(cipher, account))
    }

    override fun observeAccounts(): Flow<List<QuarkAccountEntity>> =
        QuarkAccountsFlow(raw.observeAccounts(), raw, cipher)

    /**
     * Reads decrypt on the caller's dispatcher; a null from decryptQuark yields null here and
     * drops that entry from lists.
     */
    override suspend fun getAccount(): QuarkAccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptQuark(raw, cipher, it) }

    override suspend fun getAccounts(): List<QuarkAccountEntity> =
        raw.getAccounts().mapNotNull { SecureAccountDaos.decryptQuark(raw, cipher, it) }

    /**
     * These calls carry no credential fields, so they skip the cipher.
     */
    override suspend fun setPrimary(id: String) = raw.setPrimary(id)

    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)

    override suspend fun deleteById(id: String) = raw.deleteById(id)

    override suspend fun clear() = raw.clear()
}
