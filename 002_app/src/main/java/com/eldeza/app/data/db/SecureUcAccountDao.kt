/*
 * Decorates a UC account DAO: upsert encrypts entities through SecureAccountDaos before storing
 * them, reads and observed flows decrypt each row, and primary, remark, delete and clear calls go
 * straight to the wrapped DAO.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/** UC 账号 DAO 的解密装饰器。 */
class SecureUcAccountDao(
    private val raw: UCAccountDao,
    private val cipher: CredentialCipher,
) : UCAccountDao {
    /**
     * A row for which decryptUc returns null is dropped, so three stored rows may yield only two
     * entities.
     */
    override fun observeAccounts(): Flow<List<UCAccountEntity>> = raw.observeAccounts().map { list -> list.mapNotNull { SecureAccountDaos.decryptUc(raw, cipher, it) } }

    override fun observeAccount(): Flow<UCAccountEntity?> = raw.observeAccount().map { entity -> entity?.let { SecureAccountDaos.decryptUc(raw, cipher, it) } }

    /**
     * Encryption and the write both run on the IO dispatcher.
     */
    override suspend fun upsert(account: UCAccountEntity) = withContext(Dispatchers.IO) { raw.upsert(SecureAccountDaos.encryptUc(cipher, account)) }

    override suspend fun getAccounts(): List<UCAccountEntity> = raw.getAccounts().mapNotNull { SecureAccountDaos.decryptUc(raw, cipher, it) }

    override suspend fun getAccount(): UCAccountEntity? = raw.getAccount()?.let { SecureAccountDaos.decryptUc(raw, cipher, it) }

    override suspend fun setPrimary(id: String) = raw.setPrimary(id)

    /**
     * The remark is handed on unchanged, without passing through the cipher.
     */
    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)

    override suspend fun deleteById(id: String) = raw.deleteById(id)

    override suspend fun clear() = raw.clear()
}
