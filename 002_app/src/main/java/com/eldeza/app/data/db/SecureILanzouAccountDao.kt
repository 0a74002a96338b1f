/*
 * Encrypts accounts on their way into the raw DAO and decrypts them on every read or observe,
 * while id-based updates, deletes and clear pass straight through.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class SecureILanzouAccountDao(
    private val raw: ILanzouAccountDao,
    private val cipher: CredentialCipher
) : ILanzouAccountDao {

    override fun observeAccount(): Flow<ILanzouAccountEntity?> =
        raw.observeAccount().map { e -> e?.let { SecureAccountDaos.decryptILanzou(raw, cipher, it) } }

    /**
     * Encryption and the raw write both run on Dispatchers.IO, while the reads below stay on the
     * caller's dispatcher.
     */
    override suspend fun upsert(account: ILanzouAccountEntity) =
        withContext(Dispatchers.IO) { raw.upsert(SecureAccountDaos.encryptILanzou(cipher, account)) }

    /**
     * mapNotNull drops any row whose decryption yields null, so the emitted list can be shorter
     * than the stored one.
     */
    override fun observeAccounts(): Flow<List<ILanzouAccountEntity>> =
        raw.observeAccounts().map { list -> list.mapNotNull { SecureAccountDaos.decryptILanzou(raw, cipher, it) } }

    override suspend fun getAccount(): ILanzouAccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptILanzou(raw, cipher, it) }

    override suspend fun getAccounts(): List<ILanzouAccountEntity> =
        raw.getAccounts().mapNotNull { SecureAccountDaos.decryptILanzou(raw, cipher, it) }

    override suspend fun setPrimary(id: String) = raw.setPrimary(id)

    /**
     * The remark is written as given, without going through the cipher.
     */
    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)

    override suspend fun deleteById(id: String) = raw.deleteById(id)

    override suspend fun clear() = raw.clear()
}
