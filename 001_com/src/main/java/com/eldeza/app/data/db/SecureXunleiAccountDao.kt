/*
 * Wraps an XunleiAccountDao so that every account row read from it is first passed through
 * SecureAccountDaos.decryptXunlei, and every upsert goes through upsertXunleiAccount, with the
 * same raw DAO and cipher. List reads use mapNotNull, so rows for which decryption gives null are
 * dropped. Calls that take only an id, remark or nothing are handed to the raw DAO unchanged.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class SecureXunleiAccountDao(
    private val raw: XunleiAccountDao,
    private val cipher: CredentialCipher
) : XunleiAccountDao {
    override fun observeAccount(): Flow<XunleiAccountEntity?> =
        raw.observeAccount().map { account ->
            account?.let { SecureAccountDaos.decryptXunlei(raw, cipher, it) }
        }

    override suspend fun upsert(account: XunleiAccountEntity) =
        withContext(Dispatchers.IO) {
            upsertXunleiAccount(raw, cipher, account)
        }

    override fun observeAccounts(): Flow<List<XunleiAccountEntity>> =
        raw.observeAccounts().map { accounts ->
            accounts.mapNotNull { SecureAccountDaos.decryptXunlei(raw, cipher, it) }
        }

    override suspend fun getAccount(): XunleiAccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptXunlei(raw, cipher, it) }

    override suspend fun getAccounts(): List<XunleiAccountEntity> =
        raw.getAccounts().mapNotNull { SecureAccountDaos.decryptXunlei(raw, cipher, it) }

    override suspend fun setPrimary(id: String) = raw.setPrimary(id)

    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)

    override suspend fun deleteById(id: String) = raw.deleteById(id)

    override suspend fun clear() = raw.clear()
}
