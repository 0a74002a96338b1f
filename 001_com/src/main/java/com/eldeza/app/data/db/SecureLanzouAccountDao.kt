/*
 * Wraps a LanzouAccountDao so accounts are encrypted on write and decrypted on every read,
 * including the observed flows; the primary, remark, delete and clear calls go straight to the
 * wrapped DAO unchanged.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SecureLanzouAccountDao(
    private val raw: LanzouAccountDao,
    private val cipher: CredentialCipher,
) : LanzouAccountDao {

    override fun observeAccount(): Flow<LanzouAccountEntity?> =
        raw.observeAccount().map { acc ->
            acc?.let { SecureAccountDaos.decryptLanzou(raw, cipher, it) }
        }

    /**
     * mapNotNull drops entries whose decryption gives null, so the list may be shorter than the
     * stored one.
     */
    override fun observeAccounts(): Flow<List<LanzouAccountEntity>> =
        raw.observeAccounts().map { list ->
            list.mapNotNull { SecureAccountDaos.decryptLanzou(raw, cipher, it) }
        }

    override suspend fun upsert(account: LanzouAccountEntity) {
        // Encryption runs on the IO dispatcher before the raw upsert, so only the encrypted copy
        // is handed to storage.
        withContext(Dispatchers.IO) {
            raw.upsert(SecureAccountDaos.encryptLanzou(cipher, account))
        }
    }

    override suspend fun getAccount(): LanzouAccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptLanzou(raw, cipher, it) }

    override suspend fun getAccounts(): List<LanzouAccountEntity> =
        raw.getAccounts().mapNotNull { SecureAccountDaos.decryptLanzou(raw, cipher, it) }

    override suspend fun setPrimary(id: String) = raw.setPrimary(id)

    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)

    override suspend fun deleteById(id: String) = raw.deleteById(id)

    override suspend fun clear() = raw.clear()
}
