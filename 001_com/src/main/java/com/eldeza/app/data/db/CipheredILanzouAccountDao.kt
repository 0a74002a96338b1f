/*
 * Delegates to a raw account DAO, encrypting each entity through SecureAccountDaos before upsert
 * and decrypting each one it reads, for both Flow and suspend queries. Calls that take only an id,
 * a remark or nothing go straight to the raw DAO.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Wraps [ILanzouAccountDao] so credentials are encrypted on write and decrypted on read. */
class CipheredILanzouAccountDao(
    private val raw: ILanzouAccountDao,
    private val cipher: CredentialCipher,
) : ILanzouAccountDao {
    /**
     * A null row, or a row whose decryption yields null, is emitted as null.
     */
    override fun observeAccount(): Flow<ILanzouAccountEntity?> =
        raw.observeAccount().map { it?.let { account -> SecureAccountDaos.decryptILanzou(raw, cipher, account) } }

    /**
     * Encryption runs inside withContext(Dispatchers.IO), off the caller's dispatcher.
     */
    override suspend fun upsert(account: ILanzouAccountEntity) = withContext(Dispatchers.IO) {
        raw.upsert(SecureAccountDaos.encryptILanzou(cipher, account))
    }

    /**
     * mapNotNull drops rows whose decryption yields null, so the list can be shorter than the
     * stored one.
     */
    override fun observeAccounts(): Flow<List<ILanzouAccountEntity>> =
        raw.observeAccounts().map { list -> list.mapNotNull { SecureAccountDaos.decryptILanzou(raw, cipher, it) } }

    override suspend fun getAccount(): ILanzouAccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptILanzou(raw, cipher, it) }

    override suspend fun getAccounts(): List<ILanzouAccountEntity> =
        raw.getAccounts().mapNotNull { SecureAccountDaos.decryptILanzou(raw, cipher, it) }

    override suspend fun setPrimary(id: String) = raw.setPrimary(id)

    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)

    override suspend fun deleteById(id: String) = raw.deleteById(id)

    override suspend fun clear() = raw.clear()
}
