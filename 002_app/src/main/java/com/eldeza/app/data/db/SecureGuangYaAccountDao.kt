/*
 * Decorates a raw GuangYa account DAO. Reads pass through SecureAccountDaos.decryptGuangYa, upsert
 * passes through encryptGuangYa, and the id-based calls delegate unchanged.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/** Wraps [GuangYaAccountDao] so that stored credentials are decrypted on read. */
class SecureGuangYaAccountDao(
    private val raw: GuangYaAccountDao,
    private val cipher: CredentialCipher,
) : GuangYaAccountDao {

    override fun observeAccount(): Flow<GuangYaAccountEntity?> =
        raw.observeAccount().map { it?.let { SecureAccountDaos.decryptGuangYa(raw, cipher, it) } }

    /**
     * Only upsert switches to Dispatchers.IO; reads decrypt on whatever dispatcher calls or
     * collects them.
     */
    override suspend fun upsert(account: GuangYaAccountEntity) = withContext(Dispatchers.IO) {
        raw.upsert(SecureAccountDaos.encryptGuangYa(cipher, account))
    }

    /**
     * Entities whose decryption returns null are dropped, so a list can be shorter than the stored
     * rows.
     */
    override fun observeAccounts(): Flow<List<GuangYaAccountEntity>> =
        raw.observeAccounts().map { list -> list.mapNotNull { SecureAccountDaos.decryptGuangYa(raw, cipher, it) } }

    /**
     * A missing row and a row whose decryption returns null both give null.
     */
    override suspend fun getAccount(): GuangYaAccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptGuangYa(raw, cipher, it) }

    override suspend fun getAccounts(): List<GuangYaAccountEntity> =
        raw.getAccounts().mapNotNull { SecureAccountDaos.decryptGuangYa(raw, cipher, it) }

    /**
     * These calls take no entity, so nothing is encrypted or decrypted before reaching raw.
     */
    override suspend fun setPrimary(id: String) = raw.setPrimary(id)
    override suspend fun updateRemark(id: String, remark: String?) = raw.updateRemark(id, remark)
    override suspend fun deleteById(id: String) = raw.deleteById(id)
    override suspend fun clear() = raw.clear()
}
