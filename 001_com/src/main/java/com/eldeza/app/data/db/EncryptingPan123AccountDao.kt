/*
 * Wraps a Pan123AccountDao so that every read goes through SecureAccountDaos.decryptPan123 and
 * every upsert through encryptPan123. Calls that take only an id or remark are passed straight to
 * the wrapped DAO.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Encrypts credentials before they are stored and decrypts them when read; entries that fail to decrypt are dropped from lists.
internal class EncryptingPan123AccountDao(
    private val raw: Pan123AccountDao,
    private val cipher: CredentialCipher,
) : Pan123AccountDao {

    /**
     * If decryption returns null for the single account, the flow emits null, just as when no
     * account exists.
     */
    override fun observeAccount(): Flow<Pan123AccountEntity?> =
        raw.observeAccount().map { entity -> entity?.let { SecureAccountDaos.decryptPan123(raw, cipher, it) } }

    /**
     * Both the encryption and the write to the wrapped DAO run on Dispatchers.IO.
     */
    override suspend fun upsert(account: Pan123AccountEntity) =
        withContext(Dispatchers.IO) {
            raw.upsert(SecureAccountDaos.encryptPan123(cipher, account))
        }

    override fun observeAccounts(): Flow<List<Pan123AccountEntity>> =
        raw.observeAccounts().map { entities ->
            entities.mapNotNull { SecureAccountDaos.decryptPan123(raw, cipher, it) }
        }

    /**
     * Unlike upsert, the reads keep the caller's dispatcher while decrypting.
     */
    override suspend fun getAccount(): Pan123AccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptPan123(raw, cipher, it) }

    override suspend fun getAccounts(): List<Pan123AccountEntity> =
        raw.getAccounts().mapNotNull { SecureAccountDaos.decryptPan123(raw, cipher, it) }

    /**
     * These calls carry no credential fields, so nothing is encrypted before forwarding.
     */
    override suspend fun setPrimary(id: String) = raw.setPrimary(id)
    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)
    override suspend fun deleteById(id: String) = raw.deleteById(id)
    override suspend fun clear() = raw.clear()
}
