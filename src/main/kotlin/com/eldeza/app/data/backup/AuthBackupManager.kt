/*
 * Exports every platform's accounts to one JSON backup and restores them from it. Each platform is
 * a Section holding its JSON key, its DAO's list and upsert, a map of its credential fields and a
 * reader that rebuilds the entity from JSON. Export and both imports walk the same sections list,
 * so one entry serves both directions. Export wraps the platform arrays in a root object tagged
 * with BACKUP_TYPE and encrypts it through AuthCrypto when a password is given. importEncrypted
 * only decrypts and then hands the text to importJson, which checks the tag and upserts account by
 * account.
 */
package com.eldeza.app.data.backup

import com.eldeza.app.data.db.BaiduAccountDao
import com.eldeza.app.data.db.BaiduAccountEntity
import com.eldeza.app.data.db.C139AccountDao
import com.eldeza.app.data.db.C139AccountEntity
import com.eldeza.app.data.db.GuangYaAccountDao
import com.eldeza.app.data.db.GuangYaAccountEntity
import com.eldeza.app.data.db.ILanzouAccountDao
import com.eldeza.app.data.db.ILanzouAccountEntity
import com.eldeza.app.data.db.LanzouAccountDao
import com.eldeza.app.data.db.LanzouAccountEntity
import com.eldeza.app.data.db.MultiAccountEntity
import com.eldeza.app.data.db.Pan115AccountDao
import com.eldeza.app.data.db.Pan115AccountEntity
import com.eldeza.app.data.db.Pan123AccountDao
import com.eldeza.app.data.db.Pan123AccountEntity
import com.eldeza.app.data.db.QuarkAccountDao
import com.eldeza.app.data.db.QuarkAccountEntity
import com.eldeza.app.data.db.UCAccountDao
import com.eldeza.app.data.db.UCAccountEntity
import com.eldeza.app.data.db.VideoAccountDao
import com.eldeza.app.data.db.VideoAccountEntity
import com.eldeza.app.data.db.XunleiAccountDao
import com.eldeza.app.data.db.XunleiAccountEntity
import com.eldeza.app.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * 认证信息备份：把各平台账号（含明文凭据）导出为 JSON，可用口令加密（[AuthCrypto]）；导入时按账号
 * id 写回各 DAO（经加密 DAO 落盘）。
 */
class AuthBackupManager(
    quarkDao: QuarkAccountDao,
    ucDao: UCAccountDao,
    xunleiDao: XunleiAccountDao,
    baiduDao: BaiduAccountDao,
    c139Dao: C139AccountDao,
    pan123Dao: Pan123AccountDao,
    pan115Dao: Pan115AccountDao,
    guangyaDao: GuangYaAccountDao,
    ilanzouDao: ILanzouAccountDao,
    lanzouDao: LanzouAccountDao,
    videoDao: VideoAccountDao,
) {
    /** One platform's accounts: how to list, save and (de)serialize them. */
    private class Section<E : MultiAccountEntity>(
        val key: String,
        val list: suspend () -> List<E>,
        val save: suspend (E) -> Unit,
        val fields: (E) -> Map<String, Any>,
        val read: (JSONObject) -> E,
    ) {
        /**
         * The credential map goes in first and the shared columns are put on top, so a credential
         * key named like id or remark would be overwritten.
         */
        fun toJson(e: E) = JSONObject(fields(e))
            .put("id", e.id).put("nickname", e.nickname).put("updatedAt", e.updatedAt)
            .put("isPrimary", e.isPrimary).put("remark", e.remark)
    }

    /**
     * Every reader takes id with getString, so an entry without id throws and stops the import;
     * other missing fields become empty strings, 0 or false through the opt getters.
     */
    private val sections: List<Section<*>> = listOf(
        Section("quark", quarkDao::getAccounts, quarkDao::upsert, { mapOf("cookie" to it.cookie) }) { o ->
            QuarkAccountEntity(o.getString("id"), o.optString("cookie"), o.optString("nickname"), o.optLong("updatedAt"), o.optBoolean("isPrimary"), o.optString("remark"))
        },
        Section("uc", ucDao::getAccounts, ucDao::upsert, { mapOf("cookie" to it.cookie) }) { o ->
            UCAccountEntity(o.getString("id"), o.optString("cookie"), o.optString("nickname"), o.optLong("updatedAt"), o.optBoolean("isPrimary"), o.optString("remark"))
        },
        Section("baidu", baiduDao::getAccounts, baiduDao::upsert, { mapOf("cookie" to it.cookie) }) { o ->
            BaiduAccountEntity(o.getString("id"), o.optString("cookie"), o.optString("nickname"), o.optLong("updatedAt"), o.optBoolean("isPrimary"), o.optString("remark"))
        },
        Section("lanzou", lanzouDao::getAccounts, lanzouDao::upsert, { mapOf("cookie" to it.cookie) }) { o ->
            LanzouAccountEntity(o.getString("id"), o.optString("cookie"), o.optString("nickname"), o.optLong("updatedAt"), o.optBoolean("isPrimary"), o.optString("remark"))
        },
        Section("pan115", pan115Dao::getAccounts, pan115Dao::upsert, { mapOf("cookie" to it.cookie) }) { o ->
            Pan115AccountEntity(o.getString("id"), o.optString("cookie"), o.optString("nickname"), o.optLong("updatedAt"), o.optBoolean("isPrimary"), o.optString("remark"))
        },
        Section("c139", c139Dao::getAccounts, c139Dao::upsert, { mapOf("cookie" to it.cookie, "authorization" to it.authorization) }) { o ->
            C139AccountEntity(
                o.getString("id"), o.optString("cookie"), o.optString("nickname"), o.optString("authorization"),
                o.optLong("updatedAt"), o.optBoolean("isPrimary"), o.optString("remark"),
            )
        },
        Section("pan123", pan123Dao::getAccounts, pan123Dao::upsert, { mapOf("accessToken" to it.accessToken, "account" to it.account) }) { o ->
            Pan123AccountEntity(
                o.getString("id"), o.optString("accessToken"), o.optString("account"), o.optString("nickname"),
                o.optLong("updatedAt"), o.optBoolean("isPrimary"), o.optString("remark"),
            )
        },
        Section(
            "xunlei", xunleiDao::getAccounts, xunleiDao::upsert,
            {
                // The reader passes these values back by position, so its argument order must
                // follow the entity constructor, not this map.
                mapOf(
                    "accessToken" to it.accessToken, "refreshToken" to it.refreshToken, "deviceId" to it.deviceId,
                    "captchaToken" to it.captchaToken, "authType" to it.authType, "userId" to it.userId,
                )
            },
        ) { o ->
            XunleiAccountEntity(
                o.getString("id"), o.optString("accessToken"), o.optString("refreshToken"), o.optString("deviceId"),
                o.optString("captchaToken"), o.optString("nickname"), o.optString("authType"),
                o.optLong("updatedAt"), o.optBoolean("isPrimary"), o.optString("remark"), o.optString("userId"),
            )
        },
        Section(
            "guangya", guangyaDao::getAccounts, guangyaDao::upsert,
            {
                mapOf(
                    "accessToken" to it.accessToken, "refreshToken" to it.refreshToken, "deviceId" to it.deviceId,
                    "deviceSign" to it.deviceSign, "account" to it.account,
                )
            },
        ) { o ->
            GuangYaAccountEntity(
                o.getString("id"), o.optString("accessToken"), o.optString("refreshToken"), o.optString("deviceId"),
                o.optString("deviceSign"), o.optString("account"), o.optString("nickname"),
                o.optLong("updatedAt"), o.optBoolean("isPrimary"), o.optString("remark"),
            )
        },
        Section(
            "ilanzou", ilanzouDao::getAccounts, ilanzouDao::upsert,
            {
                // password is exported alongside the tokens exactly as the entity holds it.
                mapOf(
                    "appToken" to it.appToken, "uuid" to it.uuid, "account" to it.account,
                    "password" to it.password, "userId" to it.userId,
                )
            },
        ) { o ->
            ILanzouAccountEntity(
                o.getString("id"), o.optString("appToken"), o.optString("uuid"), o.optString("account"),
                o.optString("password"), o.optString("userId"), o.optString("nickname"),
                o.optLong("updatedAt"), o.optBoolean("isPrimary"), o.optString("remark"),
            )
        },
        Section("video", videoDao::getAccounts, videoDao::upsert, { mapOf("platform" to it.platform, "cookie" to it.cookie) }) { o ->
            VideoAccountEntity(
                o.getString("id"), o.getString("platform"), o.optString("cookie"), o.optString("nickname"),
                o.optLong("updatedAt"), o.optBoolean("isPrimary"), o.optString("remark"),
            )
        },
    )

    /**
     * 导出全部平台的账号；[onlyLoggedIn] 时跳过没有账号的平台。[password] 非空时整份内容按口令加密。
     */
    suspend fun export(password: String, onlyLoggedIn: Boolean): String {
        val platforms = JSONObject()
        for (section in sections) {
            val accounts = section.listJson()
            // With onlyLoggedIn an empty platform is left out entirely, and importJson then skips
            // that key, leaving that platform's stored accounts untouched.
            if (onlyLoggedIn && accounts.isEmpty) continue
            platforms.put(section.key, accounts)
        }
        // The version field is written, but importJson reads only type; toString(2) indents the
        // text by two spaces.
        val json = JSONObject()
            .put("app", "yunx")
            .put("type", BACKUP_TYPE)
            .put("version", 1)
            .put("exportedAt", System.currentTimeMillis())
            .put("platforms", platforms)
            .toString(2)
        // Only an empty password gives plain JSON; any other password, even one made of spaces,
        // encrypts.
        return if (password.isEmpty()) json else AuthCrypto.encrypt(json, password)
    }

    /**
     * Written as a generic extension so list and toJson agree on one entity type, which a
     * Section<*> alone cannot guarantee.
     */
    private suspend fun <E : MultiAccountEntity> Section<E>.listJson(): JSONArray =
        JSONArray(list().map { toJson(it) })

    /** 导入明文备份，返回恢复了账号的平台数。 */
    suspend fun importJson(content: String): Int {
        // Text that isn't a JSON object, or that lacks platforms, throws before any account is
        // saved.
        val root = JSONObject(content)
        // A wrong type tag throws IllegalArgumentException with the message shown.
        require(root.optString("type") == BACKUP_TYPE) { "不是云析的认证备份文件" }
        val platforms = root.getJSONObject("platforms")
        var restored = 0
        for (section in sections) {
            val accounts = platforms.optJSONArray(section.key) ?: continue
            // restored counts platforms, not accounts: one key with 2 entries, one with an empty
            // array and one with 1 entry gives 2.
            if (section.restore(accounts) > 0) restored++
        }
        Log.i(TAG, "已从备份恢复 $restored 个平台的认证信息")
        return restored
    }

    private suspend fun <E : MultiAccountEntity> Section<E>.restore(accounts: JSONArray): Int {
        // Accounts go to the upsert one at a time, so a throw from read or save ends the import
        // with earlier accounts already written and later ones not.
        for (i in 0 until accounts.length()) save(read(accounts.getJSONObject(i)))
        // Returns the array length, the number of entries read, not a count of changed rows.
        return accounts.length()
    }

    /** 用 [password] 解开加密备份后导入；口令不对时抛 [AuthCrypto.WrongPasswordException]，不写入任何账号。 */
    suspend fun importEncrypted(content: String, password: String): Int =
        importJson(AuthCrypto.decrypt(content, password))

    fun defaultBackupFileName(encrypted: Boolean): String {
        // The stamp uses the default time zone and locale, giving names like
        // yunx-auth-<stamp>.json; encrypted backups get the .yunx extension instead.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss").format(Date())
        return if (encrypted) "yunx-auth-$stamp.yunx" else "yunx-auth-$stamp.json"
    }

    /**
     * Creates missing parent folders and overwrites an existing file; runCatching turns any
     * throwable into a logged error and false.
     */
    fun saveTo(content: String, file: File): Boolean = runCatching {
        file.parentFile?.mkdirs()
        file.writeText(content)
        true
    }.getOrElse {
        Log.e(TAG, "保存备份失败：${file.absolutePath}", it)
        false
    }

    private companion object {
        const val TAG = "YunX-Auth"
        /**
         * export writes this tag and importJson requires it, so changing it makes earlier backups
         * fail to import.
         */
        const val BACKUP_TYPE = "auth-backup"
    }
}
