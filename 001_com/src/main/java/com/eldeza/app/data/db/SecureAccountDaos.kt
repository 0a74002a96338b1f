package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

object SecureAccountDaos {

    /** Transparent credential encryption wrapper for [UCAccountDao]. */
    fun uc(raw: UCAccountDao, cipher: CredentialCipher): UCAccountDao = object : UCAccountDao {

        // Emits null both when no row exists and when the stored row fails decryption, so callers
        // cannot tell the two apart.
        override fun observeAccount(): Flow<UCAccountEntity?> =
            raw.observeAccount().map { account -> account?.let { decryptUc(raw, cipher, it) } }

        // Encryption runs together with the write on the IO dispatcher.
        override suspend fun upsert(account: UCAccountEntity) = withContext(Dispatchers.IO) {
            raw.upsert(encryptUc(cipher, account))
        }

        // Rows whose decryption yields null are dropped, so the list can be shorter than the
        // stored rows.
        override fun observeAccounts(): Flow<List<UCAccountEntity>> =
            raw.observeAccounts().map { list -> list.mapNotNull { decryptUc(raw, cipher, it) } }

        override suspend fun getAccount(): UCAccountEntity? =
            raw.getAccount()?.let { decryptUc(raw, cipher, it) }

        override suspend fun getAccounts(): List<UCAccountEntity> =
            raw.getAccounts().mapNotNull { decryptUc(raw, cipher, it) }

        // These calls reach the raw DAO unchanged; the remark is written as given, not passed
        // through the cipher.
        override suspend fun setPrimary(id: String) = raw.setPrimary(id)

        override suspend fun updateRemark(id: String, remark: String) =
            raw.updateRemark(id, remark)

        override suspend fun deleteById(id: String) = raw.deleteById(id)
        override suspend fun clear() = raw.clear()
    }

    /** Transparent credential decryption wrapper for [VideoAccountDao]. */
    fun videoAccount(raw: VideoAccountDao, cipher: CredentialCipher): VideoAccountDao = object : VideoAccountDao by raw {

        // Entries that cannot be decrypted are left out of the emitted list.
        override fun observeAccounts(): Flow<List<VideoAccountEntity>> =
            raw.observeAccounts().map { list -> list.mapNotNull { decryptVideo(raw, cipher, it) } }
    }

    private fun encryptUc(cipher: CredentialCipher, account: UCAccountEntity): UCAccountEntity =
        cipher.encrypt(account)

    private suspend fun decryptUc(
        raw: UCAccountDao,
        cipher: CredentialCipher,
        account: UCAccountEntity,
    ): UCAccountEntity? = cipher.decrypt(account, raw)

    private suspend fun decryptVideo(
        raw: VideoAccountDao,
        cipher: CredentialCipher,
        account: VideoAccountEntity,
    ): VideoAccountEntity? = cipher.decrypt(account, raw)
}
