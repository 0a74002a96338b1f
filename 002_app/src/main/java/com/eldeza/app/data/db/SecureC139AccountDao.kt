/*
 * Implements C139AccountDao on top of another C139AccountDao, decrypting credential fields on
 * every read and encrypting them on upsert. Each read passes the raw DAO and the stored entity to
 * SecureAccountDaos.decryptC139. List reads drop entries whose result is null, and single reads
 * return that null. Primary, remark, delete and clear calls go straight to the raw DAO.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 移动云盘账号表透明加解密包装。 */
internal class SecureC139AccountDao(
    private val raw: C139AccountDao,
    private val cipher: CredentialCipher,
) : C139AccountDao {
    override fun observeAccounts(): Flow<List<C139AccountEntity>> =
        raw.observeAccounts().map { accounts ->
            accounts.mapNotNull { SecureAccountDaos.decryptC139(raw, cipher, it) }
        }

    /**
     * Emits null both when there is no row and when decryptC139 returns null for the row.
     */
    override fun observeAccount(): Flow<C139AccountEntity?> =
        raw.observeAccount().map { stored ->
            stored?.let { SecureAccountDaos.decryptC139(raw, cipher, it) }
        }

    override suspend fun getAccounts(): List<C139AccountEntity> =
        raw.getAccounts().mapNotNull { SecureAccountDaos.decryptC139(raw, cipher, it) }

    override suspend fun getAccount(): C139AccountEntity? {
        val stored = raw.getAccount() ?: return null
        return SecureAccountDaos.decryptC139(raw, cipher, stored)
    }

    /**
     * Encryption and the raw write run on the IO dispatcher.
     */
    override suspend fun upsert(account: C139AccountEntity) = withContext(Dispatchers.IO) {
        raw.upsert(SecureAccountDaos.encryptC139(cipher, account))
    }

    override suspend fun setPrimary(id: String) = raw.setPrimary(id)

    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)

    override suspend fun deleteById(id: String) = raw.deleteById(id)

    override suspend fun clear() = raw.clear()
}
