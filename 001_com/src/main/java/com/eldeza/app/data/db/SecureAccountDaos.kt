/*
 * Wraps account DAOs so that credential fields (cookies, tokens, a password) are encrypted with a
 * CredentialCipher before they are written and decrypted after they are read, each field under its
 * own label string. Reads go through the decrypt functions, which run on the IO dispatcher,
 * decrypt every credential field and, if any stored field was not yet encrypted, write the whole
 * row back encrypted, so older plaintext rows are converted the first time they are read. Any
 * failure during decryption or write-back is caught by decryptOrNull, logged, and turned into
 * null; single reads then return null and list reads leave that row out. Encryption and decryption
 * of a field must use the same label, such as "uc.cookie" in both encryptUc and decryptUcStored.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import com.eldeza.app.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Holds no state: every function takes the raw DAO and the cipher as arguments, so wrappers built
 * over the same DAO share nothing but the database itself.
 */
object SecureAccountDaos {

    /** Transparent credential encryption wrapper for [UCAccountDao]. */
    fun uc(raw: UCAccountDao, cipher: CredentialCipher): UCAccountDao = object : UCAccountDao {

        // A null emission stays null. A row that fails to decrypt also becomes null, so a
        // collector cannot tell "no account" from "unreadable account". Any write-back goes
        // through raw.upsert while raw's flow is being collected.
        override fun observeAccount(): Flow<UCAccountEntity?> =
            raw.observeAccount().map { account -> account?.let { decryptUc(raw, cipher, it) } }

        // Only the cookie is encrypted. The encryption runs on the IO dispatcher, and the stored
        // row never holds the plaintext cookie.
        override suspend fun upsert(account: UCAccountEntity) = withContext(Dispatchers.IO) {
            raw.upsert(encryptUc(cipher, account))
        }

        // mapNotNull drops rows that decryptUc returned as null, so the emitted list can be
        // shorter than the table.
        override fun observeAccounts(): Flow<List<UCAccountEntity>> =
            raw.observeAccounts().map { list -> list.mapNotNull { decryptUc(raw, cipher, it) } }

        // Returns null both when raw has no account and when the stored row cannot be decrypted or
        // written back.
        override suspend fun getAccount(): UCAccountEntity? =
            raw.getAccount()?.let { decryptUc(raw, cipher, it) }

        override suspend fun getAccounts(): List<UCAccountEntity> =
            raw.getAccounts().mapNotNull { decryptUc(raw, cipher, it) }

        // These calls only touch id, the primary flag and the remark, none of which is encrypted,
        // so they go straight to raw. The remark is stored exactly as given.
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

    /**
     * The label passed with each field must match the one its decrypt call uses; a mismatch would
     * make later reads of that field fail and return null.
     */
    internal fun encryptBaidu(cipher: CredentialCipher, entity: BaiduAccountEntity): BaiduAccountEntity =
        entity.copy(cookie = cipher.encrypt(entity.cookie, "baidu.cookie"))

    /**
     * Each field gets its own label, so the two values are encrypted independently even if they
     * are equal.
     */
    internal fun encryptC139(cipher: CredentialCipher, entity: C139AccountEntity): C139AccountEntity =
        entity.copy(
            cookie = cipher.encrypt(entity.cookie, "c139.cookie"),
            authorization = cipher.encrypt(entity.authorization, "c139.authorization"),
        )

    internal fun encryptGuangYa(cipher: CredentialCipher, entity: GuangYaAccountEntity): GuangYaAccountEntity =
        entity.copy(
            accessToken = cipher.encrypt(entity.accessToken, "guangya.accessToken"),
            refreshToken = cipher.encrypt(entity.refreshToken, "guangya.refreshToken"),
        )

    internal fun encryptILanzou(cipher: CredentialCipher, entity: ILanzouAccountEntity): ILanzouAccountEntity =
        entity.copy(
            appToken = cipher.encrypt(entity.appToken, "ilanzou.appToken"),
            password = cipher.encrypt(entity.password, "ilanzou.password"),
        )

    internal fun encryptLanzou(cipher: CredentialCipher, entity: LanzouAccountEntity): LanzouAccountEntity =
        entity.copy(cookie = cipher.encrypt(entity.cookie, "lanzou.cookie"))

    internal fun encryptPan115(cipher: CredentialCipher, entity: Pan115AccountEntity): Pan115AccountEntity =
        entity.copy(cookie = cipher.encrypt(entity.cookie, "pan115.cookie"))

    internal fun encryptPan123(cipher: CredentialCipher, entity: Pan123AccountEntity): Pan123AccountEntity =
        entity.copy(accessToken = cipher.encrypt(entity.accessToken, "pan123.accessToken"))

    internal fun encryptQuark(cipher: CredentialCipher, entity: QuarkAccountEntity): QuarkAccountEntity =
        entity.copy(cookie = cipher.encrypt(entity.cookie, "quark.cookie"))

    internal fun encryptUc(cipher: CredentialCipher, entity: UCAccountEntity): UCAccountEntity =
        entity.copy(cookie = cipher.encrypt(entity.cookie, "uc.cookie"))

    internal fun encryptVideo(cipher: CredentialCipher, entity: VideoAccountEntity): VideoAccountEntity =
        entity.copy(cookie = cipher.encrypt(entity.cookie, "video.cookie"))

    /**
     * All three tokens are encrypted on every write, including any that are unchanged.
     */
    internal fun encryptXunlei(cipher: CredentialCipher, entity: XunleiAccountEntity): XunleiAccountEntity =
        entity.copy(
            accessToken = cipher.encrypt(entity.accessToken, "xunlei.accessToken"),
            refreshToken = cipher.encrypt(entity.refreshToken, "xunlei.refreshToken"),
            captchaToken = cipher.encrypt(entity.captchaToken, "xunlei.captchaToken"),
        )

    /** Encrypts [account] and writes it through [raw]. */
    internal suspend fun upsertGuangYa(raw: GuangYaAccountDao, cipher: CredentialCipher, account: GuangYaAccountEntity) =
        raw.upsert(encryptGuangYa(cipher, account))

    /** Encrypts [account] and writes it through [raw]. */
    internal suspend fun upsertEncrypted(raw: Pan115AccountDao, cipher: CredentialCipher, account: Pan115AccountEntity) =
        raw.upsert(encryptPan115(cipher, account))

    /** Runs [block]; any failure (a bad ciphertext, a failed write-back) gives null. */
    internal suspend fun <T> decryptOrNull(block: suspend () -> T): T? =
        try {
            // Errors that are not Exceptions are not caught here and propagate.
            block()
        } catch (e: CancellationException) {
            // Kotlin's CancellationException is itself an Exception, so it must be caught first
            // and rethrown. Otherwise cancelling the coroutine would be swallowed and turn into a
            // null result.
            throw e
        } catch (e: Exception) {
            // Only the message is logged, not the stack trace or the credential value.
            Log.w("YunX-Db", "凭据解密失败：${e.message}")
            null
        }

    /**
     * Runs a DecryptBaiduAccountOrNull built from the row, cipher and DAO on the IO dispatcher,
     * and returns what it gives.
     */
    internal suspend fun decryptBaidu(raw: BaiduAccountDao, cipher: CredentialCipher, account: BaiduAccountEntity): BaiduAccountEntity? =
        withContext(Dispatchers.IO) { DecryptBaiduAccountOrNull(account, cipher, raw)() }

    internal suspend fun decryptC139(raw: C139AccountDao, cipher: CredentialCipher, account: C139AccountEntity): C139AccountEntity? =
        withContext(Dispatchers.IO) { DecryptC139AccountOrNull(account, cipher, raw)() }

    internal suspend fun decryptGuangYa(raw: GuangYaAccountDao, cipher: CredentialCipher, account: GuangYaAccountEntity): GuangYaAccountEntity? =
        withContext(Dispatchers.IO) {
            decryptOrNull {
                // Decryption of both fields happens before the isEncrypted check, and the check
                // looks at the stored values, not the decrypted ones.
                val plain = account.copy(
                    accessToken = cipher.decrypt(account.accessToken, "guangya.accessToken"),
                    refreshToken = cipher.decrypt(account.refreshToken, "guangya.refreshToken"),
                )
                // A field still stored as plaintext gets the whole row written back encrypted.
                if (!cipher.isEncrypted(account.accessToken) || !cipher.isEncrypted(account.refreshToken)) {
                    // Both fields are re-encrypted from plaintext, even one that was already
                    // encrypted. If this write fails, decryptOrNull returns null even though
                    // decryption itself succeeded.
                    raw.upsert(encryptGuangYa(cipher, plain))
                }
                // The caller gets the same plaintext row whether or not a write-back happened.
                plain
            }
        }

    internal suspend fun decryptILanzou(raw: ILanzouAccountDao, cipher: CredentialCipher, account: ILanzouAccountEntity): ILanzouAccountEntity? =
        withContext(Dispatchers.IO) {
            decryptOrNull {
                val plain = account.copy(
                    appToken = cipher.decrypt(account.appToken, "ilanzou.appToken"),
                    password = cipher.decrypt(account.password, "ilanzou.password"),
                )
                // Either field being plaintext is enough to rewrite the whole row.
                if (!cipher.isEncrypted(account.appToken) || !cipher.isEncrypted(account.password)) {
                    raw.upsert(encryptILanzou(cipher, plain))
                }
                plain
            }
        }

    internal suspend fun decryptLanzou(raw: LanzouAccountDao, cipher: CredentialCipher, account: LanzouAccountEntity): LanzouAccountEntity? =
        withContext(Dispatchers.IO) {
            decryptOrNull {
                val plain = account.copy(cookie = cipher.decrypt(account.cookie, "lanzou.cookie"))
                // Only a cookie not yet encrypted triggers the write-back. An encrypted cookie
                // leads to no write.
                if (!cipher.isEncrypted(account.cookie)) raw.upsert(encryptLanzou(cipher, plain))
                plain
            }
        }

    internal suspend fun decryptPan115(raw: Pan115AccountDao, cipher: CredentialCipher, account: Pan115AccountEntity): Pan115AccountEntity? =
        withContext(Dispatchers.IO) {
            decryptOrNull {
                val plain = account.copy(cookie = cipher.decrypt(account.cookie, "pan115.cookie"))
                if (!cipher.isEncrypted(account.cookie)) raw.upsert(encryptPan115(cipher, plain))
                plain
            }
        }

    internal suspend fun decryptXunlei(raw: XunleiAccountDao, cipher: CredentialCipher, account: XunleiAccountEntity): XunleiAccountEntity? =
        withContext(Dispatchers.IO) {
            decryptOrNull {
                val plain = account.copy(
                    accessToken = cipher.decrypt(account.accessToken, "xunlei.accessToken"),
                    refreshToken = cipher.decrypt(account.refreshToken, "xunlei.refreshToken"),
                    captchaToken = cipher.decrypt(account.captchaToken, "xunlei.captchaToken"),
                )
                // For example, if accessToken and refreshToken are encrypted but captchaToken is
                // plaintext, any() is true and the row is rewritten with all three encrypted.
                val stored = listOf(account.accessToken, account.refreshToken, account.captchaToken)
                if (stored.any { !cipher.isEncrypted(it) }) raw.upsert(encryptXunlei(cipher, plain))
                plain
            }
        }

    internal suspend fun decryptPan123(
        raw: Pan123AccountDao,
        cipher: CredentialCipher,
        account: Pan123AccountEntity,
    ): Pan123AccountEntity? =
        withContext(Dispatchers.IO) {
            // decryptOrNull turns any exception from the stored variant into null here.
            decryptOrNull {
                decryptPan123Stored(stored = account, cipher = cipher, raw = raw)
            }
        }

    /**
     * Unlike decryptPan123, this throws on failure and does not switch dispatchers, so it runs in
     * the caller's context. Call it directly only where the caller wants to handle the exception
     * itself.
     */
    internal suspend fun decryptPan123Stored(
        stored: Pan123AccountEntity,
        cipher: CredentialCipher,
        raw: Pan123AccountDao,
    ): Pan123AccountEntity {
        val decrypted =
            stored.copy(
                accessToken = cipher.decrypt(stored.accessToken, "pan123.accessToken"),
            )
        // A plaintext value is written back encrypted.
        if (!cipher.isEncrypted(stored.accessToken)) {
            // The row written back is built from the decrypted copy, so every other column keeps
            // its stored value.
            raw.upsert(encryptPan123(cipher = cipher, entity = decrypted))
        }
        return decrypted
    }

    internal suspend fun decryptQuark(
        raw: QuarkAccountDao,
        cipher: CredentialCipher,
        account: QuarkAccountEntity,
    ): QuarkAccountEntity? =
        withContext(Dispatchers.IO) {
            // Same pattern as decryptPan123: IO dispatcher, with failures turned into null.
            decryptOrNull {
                decryptQuarkStored(stored = account, cipher = cipher, raw = raw)
            }
        }

    /**
     * Throws on a bad cookie or a failed write-back. Callers that need null instead go through
     * decryptQuark.
     */
    internal suspend fun decryptQuarkStored(
        stored: QuarkAccountEntity,
        cipher: CredentialCipher,
        raw: QuarkAccountDao,
    ): QuarkAccountEntity {
        val decrypted =
            stored.copy(
                cookie = cipher.decrypt(stored.cookie, "quark.cookie"),
            )
        // A plaintext value is written back encrypted.
        if (!cipher.isEncrypted(stored.cookie)) {
            raw.upsert(encryptQuark(cipher = cipher, entity = decrypted))
        }
        return decrypted
    }

    internal suspend fun decryptUc(
        raw: UCAccountDao,
        cipher: CredentialCipher,
        account: UCAccountEntity,
    ): UCAccountEntity? =
        withContext(Dispatchers.IO) {
            // Used by each read in the uc wrapper, so any write-back happens inside those reads.
            decryptOrNull {
                decryptUcStored(stored = account, cipher = cipher, raw = raw)
            }
        }

    /**
     * Throws instead of returning null. The write-back uses encryptUc, so the "uc.cookie" label is
     * the same on both paths.
     */
    internal suspend fun decryptUcStored(
        stored: UCAccountEntity,
        cipher: CredentialCipher,
        raw: UCAccountDao,
    ): UCAccountEntity {
        val decrypted =
            stored.copy(
                cookie = cipher.decrypt(stored.cookie, "uc.cookie"),
            )
        // A plaintext value is written back encrypted.
        if (!cipher.isEncrypted(stored.cookie)) {
            raw.upsert(encryptUc(cipher = cipher, entity = decrypted))
        }
        return decrypted
    }

    internal suspend fun decryptVideo(
        raw: VideoAccountDao,
        cipher: CredentialCipher,
        account: VideoAccountEntity,
    ): VideoAccountEntity? =
        withContext(Dispatchers.IO) {
            // Used by the videoAccount wrapper's observeAccounts, whose list leaves out rows that
            // give null here.
            decryptOrNull {
                decryptVideoStored(stored = account, cipher = cipher, raw = raw)
            }
        }

    /**
     * Runs in the caller's context and throws on failure, leaving the conversion to null to
     * decryptVideo.
     */
    internal suspend fun decryptVideoStored(
        stored: VideoAccountEntity,
        cipher: CredentialCipher,
        raw: VideoAccountDao,
    ): VideoAccountEntity {
        val decrypted =
            stored.copy(
                cookie = cipher.decrypt(stored.cookie, "video.cookie"),
            )
        // A plaintext value is written back encrypted.
        if (!cipher.isEncrypted(stored.cookie)) {
            raw.upsert(encryptVideo(cipher = cipher, entity = decrypted))
        }
        // Returns the plaintext row; only the database copy is encrypted.
        return decrypted
    }
}
