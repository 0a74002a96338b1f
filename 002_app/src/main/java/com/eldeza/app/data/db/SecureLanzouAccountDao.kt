/*
 * Delegates every LanzouAccountDao call to the wrapped raw DAO. It encrypts the entity through
 * SecureAccountDaos before upsert and decrypts each row that is read or observed. Updates, deletes
 * and clear that work by id pass straight through unchanged.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

// Wraps a LanzouAccountDao so credentials are encrypted on write and decrypted on read.
class SecureLanzouAccountDao(
    private val raw: LanzouAccountDao,
    private val cipher: CredentialCipher,
) : LanzouAccountDao {
    /**
     * Nothing is decrypted until the flow is collected; each emission is then decrypted for that
     * collector.
     */
    override fun observeAccount(): Flow<LanzouAccountEntity?> =
        SecureLanzouAccountFlow(raw.observeAccount(), raw, cipher)

    override fun observeAccounts(): Flow<List<LanzouAccountEntity>> =
        SecureLanzouAccountsFlow(raw.observeAccounts(), raw, cipher)

    /**
     * When decryptLanzou returns null, callers see no account at all.
     */
    override suspend fun getAccount(): LanzouAccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptLanzou(raw, cipher, it) }

    /**
     * mapNotNull drops rows that fail to decrypt, so three stored rows with one failing return
     * two.
     */
    override suspend fun getAccounts(): List<LanzouAccountEntity> =
        raw.getAccounts().mapNotNull { SecureAccountDaos.decryptLanzou(raw, cipher, it) }

    override suspend fun upsert(account: LanzouAccountEntity) {
        // Only upsert switches to Dispatchers.IO, so encryption runs off the caller's context.
        withContext(Dispatchers.IO) {
            raw.upsert(SecureAccountDaos.encryptLanzou(cipher, account))
        }
    }

    override suspend fun clear() {
        raw.clear()
    }

    override suspend fun setPrimary(id: String) {
        raw.setPrimary(id)
    }

    override suspend fun updateRemark(id: String, remark: String?) {
        raw.updateRemark(id, remark)
    }

    override suspend fun deleteById(id: String) {
        raw.deleteById(id)
    }
}
