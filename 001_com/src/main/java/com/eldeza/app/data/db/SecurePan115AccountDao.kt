/*
 * Wraps a Pan115AccountDao so account rows pass through CredentialCipher. Writes go through
 * SecureAccountDaos.encryptPan115 before the raw upsert. Every read path, whether one-shot or
 * Flow, runs SecureAccountDaos.decryptPan115, which also receives the raw DAO. Id and remark
 * mutations are forwarded unchanged, and the private decodeAs115 extension applies decryption to
 * single-row Flows.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Pan115 账号 DAO 的加密包装器。
 *
 * - **存**：明文实体 → [SecureAccountDaos.encryptPan115] 加密 → [upsert] 写入 raw DAO  
 * - **取**：从 raw DAO 读 [Pan115AccountEntity] → [SecureAccountDaos.decryptPan115] 解密 → 返回明文实体  
 * - 其余操作原样透传给 raw DAO
 */
internal class SecurePan115AccountDao(
    private val raw: Pan115AccountDao,
    private val cipher: CredentialCipher,
) : Pan115AccountDao {

    /** 观察当前账号，数据库变更时自动解密。 */
    override fun observeAccount(): Flow<Pan115AccountEntity?> =
        raw.observeAccount().decodeAs115 { SecureAccountDaos.decryptPan115(raw, cipher, it) }

    /** 在 IO 线程加密后写入。 */
    override suspend fun upsert(account: Pan115AccountEntity) =
        withContext(Dispatchers.IO) {
            // 把明文字段加密后填入一个新实体再写入。
            raw.upsert(SecureAccountDaos.encryptPan115(cipher, account))
        }

    /** 观察全部账号并批量解密，解密失败的条目被丢弃。 */
    override fun observeAccounts(): Flow<List<Pan115AccountEntity>> =
        raw.observeAccounts().map { list -> list.mapNotNull { SecureAccountDaos.decryptPan115(raw, cipher, it) } }

    /**
     * Null comes back both when the raw DAO has no row and when decryptPan115 yields null for the
     * stored one, so callers cannot tell these cases apart.
     */
    override suspend fun getAccount(): Pan115AccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptPan115(raw, cipher, it) }

    /**
     * Rows for which decryptPan115 returns null are left out, so the list may be shorter than the
     * stored row count.
     */
    override suspend fun getAccounts(): List<Pan115AccountEntity> =
        raw.getAccounts().mapNotNull { SecureAccountDaos.decryptPan115(raw, cipher, it) }

    // 无需加密的操作直接透传 ------------------------------------------------------
    override suspend fun setPrimary(id: String) = raw.setPrimary(id)
    /**
     * The remark is written as given, without going through the cipher.
     */
    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)
    override suspend fun deleteById(id: String) = raw.deleteById(id)
    override suspend fun clear() = raw.clear()
}

/** 对 pan115 账号 Flow 的每个非空元素做解密变换，空值原样传递。 */
private fun Flow<Pan115AccountEntity?>.decodeAs115(
    transform: suspend (Pan115AccountEntity) -> Pan115AccountEntity?,
): Flow<Pan115AccountEntity?> = map { it?.let { row -> transform(row) } }
