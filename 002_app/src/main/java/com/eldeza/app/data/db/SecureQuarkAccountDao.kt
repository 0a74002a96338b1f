/*
 * Makes a QuarkAccountDao look unencrypted to callers while the wrapped DAO keeps encrypted rows.
 * Writes go through SecureAccountDaos.encryptQuark, and every read passes each row through
 * SecureAccountDaos.decryptQuark, which also receives the wrapped DAO.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 夸克账号 DAO 的透明加密装饰：[upsert] 写入前加密 cookie；[observeAccount] / [getAccount]
 * 读取后解密。
 */
class SecureQuarkAccountDao(
    private val raw: QuarkAccountDao,
    private val cipher: CredentialCipher
) : QuarkAccountDao {

    /**
     * If decryption returns null, the flow emits null, the same as when no account is stored.
     */
    override fun observeAccount(): Flow<QuarkAccountEntity?> =
        raw.observeAccount().map { it?.let { e -> SecureAccountDaos.decryptQuark(raw, cipher, e) } }

    /**
     * Both encryption and the write run on Dispatchers.IO, so cipher work stays off the caller's
     * thread.
     */
    override suspend fun upsert(account: QuarkAccountEntity) = withContext(Dispatchers.IO) {
        raw.upsert(SecureAccountDaos.encryptQuark(cipher, account))
    }

    /**
     * Rows whose decryption yields null are dropped, so the list can be shorter than what is
     * stored.
     */
    override fun observeAccounts(): Flow<List<QuarkAccountEntity>> =
        raw.observeAccounts().map { list -> list.mapNotNull { SecureAccountDaos.decryptQuark(raw, cipher, it) } }

    override suspend fun getAccount(): QuarkAccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptQuark(raw, cipher, it) }

    override suspend fun getAccounts(): List<QuarkAccountEntity> =
        raw.getAccounts().mapNotNull { SecureAccountDaos.decryptQuark(raw, cipher, it) }

    /**
     * Operations keyed by id or remark, and clear, never touch the cookie, so they delegate
     * unchanged without the cipher.
     */
    override suspend fun setPrimary(id: String) = raw.setPrimary(id)

    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)

    override suspend fun deleteById(id: String) = raw.deleteById(id)

    override suspend fun clear() = raw.clear()
}
