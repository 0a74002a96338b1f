/*
 * Wraps the raw account DAO so reads pass each entity through SecureAccountDaos.decryptPan115 and
 * writes go through SecureAccountDaos.upsertEncrypted, both given the raw DAO and cipher. Calls
 * that act only on an id, a remark or the whole table are forwarded to the raw DAO unchanged.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Wraps a [Pan115AccountDao] so that stored credentials are encrypted on write
 * and decrypted on read.
 */
class Pan115SecureAccountDao(
    private val raw: Pan115AccountDao,
    private val cipher: CredentialCipher,
) : Pan115AccountDao {
    /**
     * If decryption returns null, this emits null, the same as when no account is stored.
     */
    override fun observeAccount(): Flow<Pan115AccountEntity?> =
        raw.observeAccount().map { entity ->
            entity?.let { SecureAccountDaos.decryptPan115(raw, cipher, it) }
        }

    /**
     * Only upsert switches to Dispatchers.IO; the read methods run on the caller's context.
     */
    override suspend fun upsert(account: Pan115AccountEntity) = withContext(Dispatchers.IO) {
        SecureAccountDaos.upsertEncrypted(raw, cipher, account)
    }

    override fun observeAccounts(): Flow<List<Pan115AccountEntity>> {
        // mapNotNull drops any entity whose decryption returns null, so three stored rows can come
        // back as two.
        return raw.observeAccounts().map { list ->
            list.mapNotNull { entity -> SecureAccountDaos.decryptPan115(raw, cipher, entity) }
        }
    }

    override suspend fun getAccount(): Pan115AccountEntity? = raw.getAccount()?.let { entity ->
        SecureAccountDaos.decryptPan115(raw, cipher, entity)
    }

    override suspend fun getAccounts(): List<Pan115AccountEntity> {
        val list = raw.getAccounts()
        return list.mapNotNull { e ->
            SecureAccountDaos.decryptPan115(raw, cipher, e)
        }
    }

    override suspend fun setPrimary(id: String) {
        raw.setPrimary(id)
    }

    override suspend fun updateRemark(id: String, remark: String) {
        raw.updateRemark(id, remark)
    }

    override suspend fun deleteById(id: String) {
        raw.deleteById(id)
    }

    override suspend fun clear() {
        raw.clear()
    }
}
