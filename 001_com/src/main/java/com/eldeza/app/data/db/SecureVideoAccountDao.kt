/*
 * Wraps a VideoAccountDao so that account rows pass through CredentialCipher between callers and
 * the underlying DAO. Every read hands each stored row, together with the raw DAO and cipher, to
 * SecureAccountDaos.decryptVideo and keeps only non-null results. Upsert encrypts first and then
 * stores. The remaining operations go straight to the raw DAO.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Decorates [VideoAccountDao]: accounts are encrypted with [CredentialCipher]
 * on write and decrypted on read. Rows that fail to decrypt are dropped.
 */
class SecureVideoAccountDao(
    private val raw: VideoAccountDao,
    private val cipher: CredentialCipher
) : VideoAccountDao {

    /**
     * Each emission of the raw flow is decrypted again, so the emitted list can be shorter than
     * the stored rows.
     */
    override fun observeAccounts(): Flow<List<VideoAccountEntity>> =
        raw.observeAccounts().map { rows ->
            rows.mapNotNull { e -> SecureAccountDaos.decryptVideo(raw, cipher, e) }
        }

    override fun observeAccountsOf(platform: String): Flow<List<VideoAccountEntity>> =
        raw.observeAccountsOf(platform).map { rows ->
            rows.mapNotNull { e -> SecureAccountDaos.decryptVideo(raw, cipher, e) }
        }

    override suspend fun getAccounts(): List<VideoAccountEntity> =
        raw.getAccounts().mapNotNull { e -> SecureAccountDaos.decryptVideo(raw, cipher, e) }

    /**
     * Returns null both when no active row exists and when decryptVideo yields null.
     */
    override suspend fun getActive(platform: String): VideoAccountEntity? =
        raw.getActive(platform)?.let { e -> SecureAccountDaos.decryptVideo(raw, cipher, e) }

    /**
     * Counts stored rows, so it can exceed the size of the list getAccounts returns.
     */
    override suspend fun countOf(platform: String): Int = raw.countOf(platform)

    /**
     * Encryption runs on Dispatchers.IO, and the raw upsert receives only the encrypted entity.
     */
    override suspend fun upsert(account: VideoAccountEntity) =
        withContext(Dispatchers.IO) {
            val enc = SecureAccountDaos.encryptVideo(cipher, account)
            raw.upsert(enc)
        }

    /**
     * These arguments reach the raw DAO unchanged, without passing through the cipher.
     */
    override suspend fun setPrimary(platform: String, id: String) = raw.setPrimary(platform, id)
    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)
    override suspend fun deleteById(id: String) = raw.deleteById(id)
    override suspend fun clearPlatform(platform: String) = raw.clearPlatform(platform)
}
