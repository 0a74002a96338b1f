/*
 * Decorates a Pan123AccountDao so that writes are encrypted through
 * SecureAccountDaos.encryptPan123 and every read or observed emission is decrypted, while id-based
 * operations go straight to the wrapped DAO.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SecurePan123AccountDao(
    private val raw: Pan123AccountDao,
    private val cipher: CredentialCipher,
) : Pan123AccountDao {
    override fun observeAccount(): Flow<Pan123AccountEntity?> = raw.observeAccount().map { it?.let { account -> SecureAccountDaos.decryptPan123(raw, cipher, account) } }
    /**
     * Encryption and the write run on Dispatchers.IO, but the read methods do not switch
     * dispatcher, so decryption runs in the caller's context.
     */
    override suspend fun upsert(account: Pan123AccountEntity) = withContext(Dispatchers.IO) { raw.upsert(SecureAccountDaos.encryptPan123(cipher, account)) }
    /**
     * Any account whose decryption yields null is dropped from the list.
     */
    override fun observeAccounts(): Flow<List<Pan123AccountEntity>> = raw.observeAccounts().map { accounts -> accounts.mapNotNull { SecureAccountDaos.decryptPan123(raw, cipher, it) } }
    override suspend fun getAccount(): Pan123AccountEntity? = raw.getAccount()?.let { SecureAccountDaos.decryptPan123(raw, cipher, it) }
    override suspend fun getAccounts(): List<Pan123AccountEntity> = raw.getAccounts().mapNotNull { SecureAccountDaos.decryptPan123(raw, cipher, it) }
    override suspend fun setPrimary(id: String) = raw.setPrimary(id)
    /**
     * The remark is forwarded as given, and this wrapper does not encrypt it.
     */
    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)
    override suspend fun deleteById(id: String) = raw.deleteById(id)
    override suspend fun clear() = raw.clear()
}
