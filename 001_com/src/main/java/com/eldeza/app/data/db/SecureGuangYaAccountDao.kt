/*
 * Each read sends every row from the raw DAO through SecureAccountDaos.decryptGuangYa. Upsert
 * hands the entity to SecureAccountDaos.upsertGuangYa. The id-based and clear operations go
 * straight to the raw DAO and never use the cipher.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

// Wraps the raw DAO so that stored credentials are decrypted on read and encrypted on write.
internal class SecureGuangYaAccountDao(
    private val raw: GuangYaAccountDao,
    private val cipher: CredentialCipher,
) : GuangYaAccountDao {
    /**
     * A missing row stays null, and a row whose decryption returns null is also emitted as null
     * instead of being skipped.
     */
    override fun observeAccount(): Flow<GuangYaAccountEntity?> =
        raw.observeAccount().map { entity -> entity?.let { SecureAccountDaos.decryptGuangYa(raw, cipher, it) } }

    /**
     * Only upsert moves to Dispatchers.IO, so the read methods decrypt on the caller's dispatcher.
     */
    override suspend fun upsert(account: GuangYaAccountEntity) = withContext(Dispatchers.IO) {
        SecureAccountDaos.upsertGuangYa(raw, cipher, account)
    }

    override suspend fun getAccount(): GuangYaAccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptGuangYa(raw, cipher, it) }

    override fun observeAccounts(): Flow<List<GuangYaAccountEntity>> =
        raw.observeAccounts().map { list ->
            list.mapNotNull { SecureAccountDaos.decryptGuangYa(raw, cipher, it) }
        }

    /**
     * As in observeAccounts, rows whose decryption yields null are dropped, so the list can be
     * shorter than what is stored.
     */
    override suspend fun getAccounts(): List<GuangYaAccountEntity> =
        raw.getAccounts().mapNotNull { SecureAccountDaos.decryptGuangYa(raw, cipher, it) }

    override suspend fun setPrimary(id: String) = raw.setPrimary(id)

    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)

    override suspend fun deleteById(id: String) = raw.deleteById(id)

    override suspend fun clear() = raw.clear()
}
