/*
 * Wraps a C139AccountDao so that credentials are encrypted on the way in and decrypted on the way
 * out. Writes go through SecureAccountDaos.encryptC139 before they reach the raw DAO. Reads pass
 * each row through decryptC139, which also receives the raw DAO. Operations keyed only by id, and
 * clear, delegate to the raw DAO unchanged.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class SecureC139AccountDao(
    private val raw: C139AccountDao,
    private val cipher: CredentialCipher,
) : C139AccountDao {
    override fun observeAccount(): Flow<C139AccountEntity?> =
        raw.observeAccount().map { it?.let { entity -> SecureAccountDaos.decryptC139(raw, cipher, entity) } }

    override suspend fun upsert(account: C139AccountEntity) {
        // Both the encryption and the write run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            raw.upsert(SecureAccountDaos.encryptC139(cipher, account))
        }
    }

    /**
     * mapNotNull drops every row for which decryptC139 returns null, so the emitted list can be
     * shorter than the stored one.
     */
    override fun observeAccounts(): Flow<List<C139AccountEntity>> =
        raw.observeAccounts().map { accounts ->
            accounts.mapNotNull { SecureAccountDaos.decryptC139(raw, cipher, it) }
        }

    override suspend fun getAccount(): C139AccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptC139(raw, cipher, it) }

    override suspend fun getAccounts(): List<C139AccountEntity> =
        raw.getAccounts().mapNotNull { SecureAccountDaos.decryptC139(raw, cipher, it) }

    override suspend fun setPrimary(id: String) = raw.setPrimary(id)
    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)
    override suspend fun deleteById(id: String) = raw.deleteById(id)
    override suspend fun clear() = raw.clear()
}
