package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Wraps a [BaiduAccountDao] so that accounts are encrypted before being written
 * and decrypted when read; other calls go straight to the wrapped DAO.
 */
internal class SecureBaiduAccountDao(
    private val raw: BaiduAccountDao,
    private val cipher: CredentialCipher,
) : BaiduAccountDao {

    /**
     * Emits null both when no row exists and when decryptBaidu returns null for the stored row;
     * decryption runs in the collector's context.
     */
    override fun observeAccount(): Flow<BaiduAccountEntity?> =
        raw.observeAccount().map { entity ->
            entity?.let { SecureAccountDaos.decryptBaidu(raw, cipher, it) }
        }

    /**
     * Encryption and the write both run on Dispatchers.IO, while the read methods decrypt on the
     * caller's context.
     */
    override suspend fun upsert(account: BaiduAccountEntity) =
        withContext(Dispatchers.IO) {
            raw.upsert(SecureAccountDaos.encryptBaidu(cipher, account))
        }

    // Entries that fail to decrypt are dropped from the list.
    override fun observeAccounts(): Flow<List<BaiduAccountEntity>> =
        raw.observeAccounts().map { list ->
            list.mapNotNull { SecureAccountDaos.decryptBaidu(raw, cipher, it) }
        }

    override suspend fun getAccount(): BaiduAccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptBaidu(raw, cipher, it) }

    override suspend fun getAccounts(): List<BaiduAccountEntity> =
        raw.getAccounts().mapNotNull { SecureAccountDaos.decryptBaidu(raw, cipher, it) }

    override suspend fun setPrimary(id: String) = raw.setPrimary(id)

    /**
     * The remark reaches the wrapped DAO as given, without passing through cipher.
     */
    override suspend fun updateRemark(id: String, remark: String?) = raw.updateRemark(id, remark)

    override suspend fun deleteById(id: String) = raw.deleteById(id)

    override suspend fun clear() = raw.clear()
}
