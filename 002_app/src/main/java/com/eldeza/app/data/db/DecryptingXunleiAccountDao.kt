/*
 * Wraps a raw XunleiAccountDao so that callers only see plaintext accounts. Every read passes the
 * stored entity through SecureAccountDaos.decryptXunlei, and upsert encrypts through encryptXunlei
 * before it delegates. Calls keyed only by id skip the cipher and go straight to the raw DAO.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class DecryptingXunleiAccountDao(
    private val raw: XunleiAccountDao,
    private val cipher: CredentialCipher
) : XunleiAccountDao {

    override fun observeAccount() = raw.observeAccount().map { it?.let { SecureAccountDaos.decryptXunlei(raw, cipher, it) } }
    /**
     * If decryptXunlei returns null for the stored row, the caller gets null, the same as when no
     * account exists.
     */
    override suspend fun getAccount(): XunleiAccountEntity? = raw.getAccount()?.let { SecureAccountDaos.decryptXunlei(raw, cipher, it) }

    /**
     * Encryption runs on the IO dispatcher before the raw write.
     */
    override suspend fun upsert(account: XunleiAccountEntity) = withContext(Dispatchers.IO) {
        raw.upsert(SecureAccountDaos.encryptXunlei(cipher, account))
    }

    override suspend fun clear() = raw.clear()

    // Multi-account; entries that fail to decrypt are dropped
    override fun observeAccounts() = raw.observeAccounts().map { list -> list.mapNotNull { SecureAccountDaos.decryptXunlei(raw, cipher, it) } }
    override suspend fun getAccounts(): List<XunleiAccountEntity> = raw.getAccounts().mapNotNull { SecureAccountDaos.decryptXunlei(raw, cipher, it) }
    override suspend fun setPrimary(id: String) = raw.setPrimary(id)
    /**
     * The remark reaches the raw DAO as given and is not encrypted.
     */
    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)
    override suspend fun deleteById(id: String) = raw.deleteById(id)
}
