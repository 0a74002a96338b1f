/*
 * Wraps another VideoAccountDao so that account rows are encrypted through CredentialCipher on the
 * way in and decrypted on the way out. Reads, both one-shot and Flow-based, run each raw row
 * through SecureAccountDaos.decryptVideo, and upsert runs the entity through encryptVideo. Every
 * other call passes straight through to the wrapped DAO unchanged.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/** Credentials are stored encrypted and returned decrypted. */
class SecureVideoAccountDao(
    private val raw: VideoAccountDao,
    private val cipher: CredentialCipher,
) : VideoAccountDao {

    override fun observeAccounts(): Flow<List<VideoAccountEntity>> =
        observeFlow(raw.observeAccounts())

    override fun observeAccountsOf(platform: String): Flow<List<VideoAccountEntity>> =
        observeFlow(raw.observeAccountsOf(platform))

    // Rows that fail to decrypt are dropped from the emitted list.
    private fun observeFlow(upstream: Flow<List<VideoAccountEntity>>) =
        upstream.map { rows -> rows.mapNotNull { SecureAccountDaos.decryptVideo(raw, cipher, it) } }

    override suspend fun getAccounts() =
        raw.getAccounts().mapNotNull { SecureAccountDaos.decryptVideo(raw, cipher, it) }

    /**
     * Returns null both when no active row exists and when decryptVideo yields null for it.
     */
    override suspend fun getActive(platform: String) =
        raw.getActive(platform)?.let { SecureAccountDaos.decryptVideo(raw, cipher, it) }

    /**
     * Counts raw rows, so it can exceed the number of entries the read methods return after they
     * drop rows.
     */
    override suspend fun countOf(platform: String) = raw.countOf(platform)

    /**
     * Only the encrypting write is moved onto the IO dispatcher; the reads decrypt on the caller's
     * context.
     */
    override suspend fun upsert(account: VideoAccountEntity) = withContext(Dispatchers.IO) {
        raw.upsert(SecureAccountDaos.encryptVideo(cipher, account))
    }

    override suspend fun setPrimary(platform: String, id: String) = raw.setPrimary(platform, id)
    /**
     * The remark is written as given, without passing through the cipher.
     */
    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)
    override suspend fun deleteById(id: String) = raw.deleteById(id)
    override suspend fun clearPlatform(platform: String) = raw.clearPlatform(platform)
}
