/*
 * Opens the SQLite database once per process and hands out its DAOs. get builds the single
 * instance through open, which connects, switches to WAL and creates any missing tables, then
 * loads the credential key and wraps it in an AesGcmCredentialCipher. The constructor then builds
 * every DAO over that one Connection. Account DAOs are JDBC DAOs wrapped by Secure counterparts
 * that share the cipher, while download tasks, bookmarks and link history use no such wrapper.
 */
package com.eldeza.app.data.db

import com.eldeza.app.AppContext
import com.eldeza.app.data.security.AesGcmCredentialCipher
import com.eldeza.app.data.security.CredentialCipher
import com.eldeza.app.data.security.DbEncryptionLevel
import com.eldeza.app.data.security.DbEncryptionManager
import com.eldeza.app.data.security.DbKeyStore
import com.eldeza.app.util.Log
import java.io.File
import java.sql.Connection
import java.sql.DriverManager

/**
 * The program's database: `yunx.db` (SQLite, WAL) in [AppContext.dbDir], reached through one
 * shared JDBC connection. Each getter returns the same DAO on every call, so the observe flows
 * see every write. Account DAOs encrypt credentials on write and decrypt them on read, with the
 * key kept in `credential.key` beside the database.
 */
class AppDatabase private constructor(conn: Connection, internal val cipher: CredentialCipher) {
    /**
     * Each Secure wrapper takes the JDBC DAO and the shared cipher, and the getters expose only
     * the wrapper.
     */
    private val quark = SecureQuarkAccountDao(JdbcQuarkAccountDao(conn), cipher)
    private val uc = SecureUcAccountDao(JdbcUcAccountDao(conn), cipher)
    private val xunlei = SecureXunleiAccountDao(JdbcXunleiAccountDao(conn), cipher)
    private val baidu = SecureBaiduAccountDao(JdbcBaiduAccountDao(conn), cipher)
    private val c139 = SecureC139AccountDao(JdbcC139AccountDao(conn), cipher)
    private val pan123 = SecurePan123AccountDao(JdbcPan123AccountDao(conn), cipher)
    private val pan115 = SecurePan115AccountDao(JdbcPan115AccountDao(conn), cipher)
    private val guangya = SecureGuangYaAccountDao(JdbcGuangYaAccountDao(conn), cipher)
    private val ilanzou = SecureILanzouAccountDao(JdbcILanzouAccountDao(conn), cipher)
    private val lanzou = SecureLanzouAccountDao(JdbcLanzouAccountDao(conn), cipher)
    private val video = SecureVideoAccountDao(JdbcVideoAccountDao(conn), cipher)
    /**
     * These three DAOs are not wrapped, so their rows are written as given.
     */
    private val downloadTasks = JdbcDownloadTaskDao(conn)
    private val bookmarks = JdbcBookmarkDao(conn)
    private val linkHistory = JdbcLinkHistoryDao(conn)

    /**
     * Every getter returns a field built once in the constructor, never a new object.
     */
    fun quarkAccountDao(): QuarkAccountDao = quark
    fun ucAccountDao(): UCAccountDao = uc
    fun xunleiAccountDao(): XunleiAccountDao = xunlei
    fun baiduAccountDao(): BaiduAccountDao = baidu
    fun c139AccountDao(): C139AccountDao = c139
    fun pan123AccountDao(): Pan123AccountDao = pan123
    fun pan115AccountDao(): Pan115AccountDao = pan115
    fun guangyaAccountDao(): GuangYaAccountDao = guangya
    fun ilanzouAccountDao(): ILanzouAccountDao = ilanzou
    fun lanzouAccountDao(): LanzouAccountDao = lanzou
    fun videoAccountDao(): VideoAccountDao = video
    fun downloadTaskDao(): DownloadTaskDao = downloadTasks
    fun bookmarkDao(): BookmarkDao = bookmarks
    fun linkHistoryDao(): LinkHistoryDao = linkHistory

    companion object {
        private const val TAG = "YunX-Db"
        const val FILE_NAME = "yunx.db"

        /**
         * Volatile makes a thread that sees a non-null instance also see it fully built.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * The second null check inside the lock stops two racing threads from opening two
         * connections; if open throws, instance stays null and the next call tries again.
         */
        fun get(): AppDatabase = instance ?: synchronized(this) { instance ?: open().also { instance = it } }

        private fun open(): AppDatabase {
            val file = File(AppContext.dbDir, FILE_NAME)
            // SQLite creates the file if it does not exist.
            val conn = DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}")
            // The tables must exist before the DAOs are built: the JDBC tables read their rows at
            // construction.
            conn.createStatement().use { st ->
                st.execute("PRAGMA journal_mode=WAL")
                // Statements run in list order, and IF NOT EXISTS makes each one a no-op on a
                // table that already exists, leaving its columns as they were.
                SCHEMA.forEach(st::executeUpdate)
            }
            // A new key file is wrapped at the configured level, or LOOSE where that level does
            // not work on this system; an existing file is read in its own format.
            val level = DbEncryptionManager.currentLevel().takeIf { it.isSupported } ?: DbEncryptionLevel.LOOSE
            val key = DbKeyStore.loadOrCreate(DbEncryptionManager.keyFile(), level)
            Log.i(TAG, "数据库已打开：${file.absolutePath}")
            return AppDatabase(conn, AesGcmCredentialCipher(key))
        }

        /**
         * Builds one account table: the id key, one TEXT column per name, then updatedAt,
         * isPrimary and remark. Each column fragment ends in ", ", so the join needs no separator.
         * For ("baidu_account", "cookie", "nickname") it puts `cookie` and `nickname` between id
         * and updatedAt.
         */
        private fun accountTable(name: String, vararg columns: String) =
            "CREATE TABLE IF NOT EXISTS `$name` (id TEXT PRIMARY KEY NOT NULL, " +
                columns.joinToString("") { "`$it` TEXT NOT NULL DEFAULT '', " } +
                "updatedAt INTEGER NOT NULL DEFAULT 0, isPrimary INTEGER NOT NULL DEFAULT 0, remark TEXT NOT NULL DEFAULT '')"

        /**
         * These columns get INTEGER NOT NULL DEFAULT 0 in download_task and every other column
         * gets TEXT; they are the ones read with getInt or getLong. This set must sit above
         * SCHEMA, since companion properties initialise in order and SCHEMA reads it while being
         * built.
         */
        private val DOWNLOAD_NUMBER_COLUMNS = setOf(
            "status", "totalSize", "downloadedSize", "avgSpeed", "threads", "directChunkSize", "createTime",
        )

        /**
         * download_task takes its column list from JdbcDownloadTaskDao.COLUMNS, so the table and
         * that DAO's insert and update statements share one order.
         */
        private val SCHEMA = listOf(
            accountTable("baidu_account", "cookie", "nickname"),
            accountTable("c139_account", "cookie", "nickname", "authorization"),
            accountTable("guangya_account", "accessToken", "refreshToken", "deviceId", "deviceSign", "account", "nickname"),
            accountTable("ilanzou_account", "appToken", "uuid", "account", "password", "userId", "nickname"),
            accountTable("lanzou_account", "cookie", "nickname"),
            accountTable("pan115_account", "cookie", "nickname"),
            accountTable("pan123_account", "accessToken", "account", "nickname"),
            accountTable("quark_account", "cookie", "nickname"),
            accountTable("uc_account", "cookie", "nickname"),
            accountTable("video_account", "platform", "cookie", "nickname"),
            accountTable("xunlei_account", "accessToken", "refreshToken", "deviceId", "captchaToken", "nickname", "authType", "userId"),
            "CREATE TABLE IF NOT EXISTS bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, link TEXT NOT NULL, " +
                "title TEXT NOT NULL, platform TEXT NOT NULL, pwd TEXT NOT NULL, category TEXT NOT NULL, createTime INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS link_history (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, " +
                "title TEXT NOT NULL, platform TEXT NOT NULL, pwd TEXT NOT NULL, createTime INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS download_task (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                JdbcDownloadTaskDao.COLUMNS.joinToString(", ") { col ->
                    val type = if (col in DOWNLOAD_NUMBER_COLUMNS) "INTEGER NOT NULL DEFAULT 0" else "TEXT NOT NULL DEFAULT ''"
                    "`$col` $type"
                } + ")",
        )
    }
}
