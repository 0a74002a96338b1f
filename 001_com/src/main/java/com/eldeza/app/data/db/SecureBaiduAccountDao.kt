/*
 * Wraps another BaiduAccountDao so account entities are encrypted through
 * SecureAccountDaos.encryptBaidu before being stored, and decrypted through decryptBaidu on every
 * read path, both the flows and the suspend getters. Single-account reads keep a missing row as
 * null, while list reads use mapNotNull so null decrypt results disappear from the list. Id-based
 * operations go straight to the wrapped DAO.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Wraps a [BaiduAccountDao], encrypting credentials before they are stored
 * and decrypting them when they are read back.
 */
class SecureBaiduAccountDao(
    private val dao: BaiduAccountDao,
    private val cipher: CredentialCipher,
) : BaiduAccountDao {
    override fun observeAccount(): Flow<BaiduAccountEntity?> {
        // The wrapped dao is handed to decryptBaidu along with the cipher, and each emission is
        // decrypted afresh.
        return dao.observeAccount().map { e ->
            e?.let { SecureAccountDaos.decryptBaidu(dao, cipher, it) }
        }
    }

    /**
     * Encryption and the store run on Dispatchers.IO; the read methods do not switch dispatcher.
     */
    override suspend fun upsert(account: BaiduAccountEntity) = withContext(Dispatchers.IO) {
        dao.upsert(SecureAccountDaos.encryptBaidu(cipher, account))
    }

    override fun observeAccounts(): Flow<List<BaiduAccountEntity>> {
        return dao.observeAccounts().map { list ->
            // Entries that fail to decrypt are dropped.
            list.mapNotNull { e ->
                SecureAccountDaos.decryptBaidu(dao, cipher, e)
            }
        }
    }

    override suspend fun getAccount(): BaiduAccountEntity? {
        val e = dao.getAccount()
        return e?.let {
            SecureAccountDaos.decryptBaidu(dao, cipher, it)
        }
    }

    override suspend fun getAccounts(): List<BaiduAccountEntity> {
        // Entries that fail to decrypt are dropped.
        return dao.getAccounts().mapNotNull { e ->
            SecureAccountDaos.decryptBaidu(dao, cipher, e)
        }
    }

    override suspend fun setPrimary(id: String) {
        dao.setPrimary(id)
    }

    /**
     * The remark reaches the wrapped DAO as given, without passing through the cipher.
     */
    override suspend fun updateRemark(id: String, remark: String) {
        dao.updateRemark(id, remark)
    }

    override suspend fun deleteById(id: String) {
        dao.deleteById(id)
    }

    override suspend fun clear() {
        dao.clear()
    }
}
