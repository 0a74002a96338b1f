/*
 * Exercises the app database end to end: the per-platform account tables, the account directory,
 * bookmarks and link history, credential backups, switching the encryption level, and moving the
 * database and cache folders. The `tables` list describes each account table with lambdas for
 * saving, reading and clearing, plus its SQL table and column names. One loop can therefore check
 * every table, and `storedValue` can read the raw column over its own JDBC connection to see what
 * is really on disk. Tests share the database returned by AppDatabase.get(), and most begin with
 * fillAll rather than relying on rows left by another test. Checks that need a fresh start of the
 * program run ReadAccount in a child JVM through ChildJvm.run and search its printed line.
 */
package com.eldeza.app.data.db

import com.eldeza.app.AppContext
import com.eldeza.app.ChildJvm
import com.eldeza.app.data.backup.AuthBackupManager
import com.eldeza.app.data.backup.AuthCrypto
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.data.repository.AccountDirectory
import com.eldeza.app.data.security.DbEncryptionLevel
import com.eldeza.app.data.security.DbEncryptionManager
import com.eldeza.app.data.storage.StorageMigrator
import java.io.File
import java.nio.file.Files
import java.sql.DriverManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AppDatabaseTest {
    /**
     * Every Table lambda and backupManager reach their DAOs through this instance.
     */
    private val db = AppDatabase.get()

    /** One account table: how to save an account with a given credential, read the primary one back, and empty it. */
    private class Table(
        val platform: String,
        val name: String,
        val column: String,
        val save: suspend (id: String, secret: String, primary: Boolean) -> Unit,
        val read: suspend () -> String?,
        val clear: suspend () -> Unit,
    )

    /**
     * The table and column strings must match the real SQL names, because storedValue puts them
     * straight into a query. The order matters too: tables[0] is the row whose secret the child
     * JVM prints as "cookie=", so it must stay first. The video row differs from the others: it
     * saves, reads and clears for one fixed platform value, using getActive instead of getAccount.
     */
    private val tables = with(db) {
        listOf(
            Table("quark", "quark_account", "cookie", { id, s, p -> quarkAccountDao().upsert(QuarkAccountEntity(id, cookie = s, isPrimary = p)) },
                { quarkAccountDao().getAccount()?.cookie }, { quarkAccountDao().clear() }),
            Table("uc", "uc_account", "cookie", { id, s, p -> ucAccountDao().upsert(UCAccountEntity(id, cookie = s, isPrimary = p)) },
                { ucAccountDao().getAccount()?.cookie }, { ucAccountDao().clear() }),
            Table("baidu", "baidu_account", "cookie", { id, s, p -> baiduAccountDao().upsert(BaiduAccountEntity(id, cookie = s, isPrimary = p)) },
                { baiduAccountDao().getAccount()?.cookie }, { baiduAccountDao().clear() }),
            Table("lanzou", "lanzou_account", "cookie", { id, s, p -> lanzouAccountDao().upsert(LanzouAccountEntity(id, cookie = s, isPrimary = p)) },
                { lanzouAccountDao().getAccount()?.cookie }, { lanzouAccountDao().clear() }),
            Table("pan115", "pan115_account", "cookie", { id, s, p -> pan115AccountDao().upsert(Pan115AccountEntity(id, cookie = s, isPrimary = p)) },
                { pan115AccountDao().getAccount()?.cookie }, { pan115AccountDao().clear() }),
            Table("c139", "c139_account", "authorization", { id, s, p -> c139AccountDao().upsert(C139AccountEntity(id, authorization = s, isPrimary = p)) },
                { c139AccountDao().getAccount()?.authorization }, { c139AccountDao().clear() }),
            Table("pan123", "pan123_account", "accessToken", { id, s, p -> pan123AccountDao().upsert(Pan123AccountEntity(id, accessToken = s, isPrimary = p)) },
                { pan123AccountDao().getAccount()?.accessToken }, { pan123AccountDao().clear() }),
            Table("xunlei", "xunlei_account", "refreshToken", { id, s, p -> xunleiAccountDao().upsert(XunleiAccountEntity(id, refreshToken = s, isPrimary = p)) },
                { xunleiAccountDao().getAccount()?.refreshToken }, { xunleiAccountDao().clear() }),
            Table("guangya", "guangya_account", "accessToken", { id, s, p -> guangyaAccountDao().upsert(GuangYaAccountEntity(id, accessToken = s, isPrimary = p)) },
                { guangyaAccountDao().getAccount()?.accessToken }, { guangyaAccountDao().clear() }),
            Table("ilanzou", "ilanzou_account", "password", { id, s, p -> ilanzouAccountDao().upsert(ILanzouAccountEntity(id, password = s, isPrimary = p)) },
                { ilanzouAccountDao().getAccount()?.password }, { ilanzouAccountDao().clear() }),
            Table("video", "video_account", "cookie", { id, s, p -> videoAccountDao().upsert(VideoAccountEntity(id, "BILIBILI", cookie = s, isPrimary = p)) },
                { videoAccountDao().getActive("BILIBILI")?.cookie }, { videoAccountDao().clearPlatform("BILIBILI") }),
        )
    }

    /**
     * Each table gets a secret of its own, for example "SESSION=quark_account-s3cr3t", so a
     * credential that lands in the wrong table fails the comparison.
     */
    private fun secret(t: Table) = "SESSION=${t.name}-s3cr3t"

    /**
     * Clears each table and then saves one primary account whose id is the platform string.
     * storedValue later looks the row up by that same id.
     */
    private suspend fun fillAll() = tables.forEach { it.clear(); it.save(it.platform, secret(it), true) }

    /**
     * Opens a second connection to yunx.db in AppContext.dbDir and bypasses the DAO, so the text
     * returned is what is stored, not what the DAO decodes. Only the id is bound as a parameter;
     * the column is backtick-quoted and the table name is inserted as it stands.
     */
    private fun storedValue(t: Table): String =
        DriverManager.getConnection("jdbc:sqlite:" + File(AppContext.dbDir, "yunx.db")).use { c ->
            c.prepareStatement("SELECT `${t.column}` FROM ${t.name} WHERE id = ?").use { ps ->
                ps.setString(1, t.platform)
                // Reads the first row; fillAll is expected to have written exactly one row with
                // this id.
                ps.executeQuery().use { it.next(); it.getString(1) }
            }
        }

    @Test
    fun `every account table stores credentials encrypted and reads them back decrypted`() = runBlocking {
        fillAll()
        for (t in tables) {
            // Reading through the DAO must give the plain secret back, while the raw column
            // checked below must differ from it and carry the "yunx:enc:" prefix.
            assertEquals(secret(t), t.read(), t.name)
            val stored = storedValue(t)
            assertNotEquals(secret(t), stored, t.name)
            assertTrue(stored.startsWith("yunx:enc:"), "${t.name}: $stored")
        }
    }

    @Test
    fun `several accounts per platform - switch primary, rename, delete promotes another`() = runBlocking {
        // AccountDirectory addresses each table by the platform string, which matches
        // Table.platform.
        val dir = AccountDirectory(db)
        // The video row is left out, because its read goes through getActive for one platform and
        // not through the primary-account lookup this test checks.
        for (t in tables.filter { it.platform != "video" }) {
            t.clear()
            t.save("a", "secret-a", true)
            t.save("b", "secret-b", false)
            t.save("c", "secret-c", false)
            // After setPrimary, read (getAccount) must return b's secret, so getAccount follows
            // the primary flag and not the insertion order.
            dir.setPrimary(t.platform, "b")
            assertEquals("secret-b", t.read(), t.platform)
            dir.setRemark(t.platform, "b", "工作号")
            assertEquals("工作号", dir.list(t.platform).single { it.id == "b" }.remark)
            // Removing the primary account must promote exactly one of a and c. The test accepts
            // either, then checks that read returns the promoted account's secret.
            dir.remove(t.platform, "b")
            val rest = dir.observe(t.platform).first()
            assertEquals(setOf("a", "c"), rest.map { it.id }.toSet(), t.platform)
            assertEquals(1, rest.count { it.isPrimary }, t.platform)
            assertEquals("secret-" + rest.single { it.isPrimary }.id, t.read(), t.platform)
        }
    }

    @Test
    fun `bookmarks and link history - add, list, delete`() = runBlocking {
        val bookmarks = db.bookmarkDao()
        bookmarks.clear()
        val first = bookmarks.insert(BookmarkEntity(link = "https://pan.quark.cn/s/abc", title = "资料", pwd = "1234"))
        val second = bookmarks.insert(BookmarkEntity(link = "https://pan.baidu.com/s/xyz", category = "视频"))
        // second was inserted after first and is listed before it, so observeAll must return the
        // newest entries first. first() takes the flow's current value.
        assertEquals(listOf(second, first), bookmarks.observeAll().first().map { it.id })
        bookmarks.delete(first)
        assertEquals(listOf("https://pan.baidu.com/s/xyz"), bookmarks.observeAll().first().map { it.link })

        val history = db.linkHistoryDao()
        history.clear()
        val id = history.insert(LinkHistoryEntity(url = "https://www.123pan.com/s/q1", pwd = "ab12"))
        history.insert(LinkHistoryEntity(url = "https://caiyun.139.com/m/i?x"))
        // The search term appears only in the first URL, so exactly one match is expected.
        assertEquals(listOf("https://www.123pan.com/s/q1"), history.search("123pan").first().map { it.url })
        history.delete(id)
        assertEquals(listOf("https://caiyun.139.com/m/i?x"), history.observeAll().first().map { it.url })
    }

    /**
     * Wires in the same eleven DAOs that `tables` covers, so the import counts can be compared
     * with tables.size.
     */
    private fun backupManager() = with(db) {
        AuthBackupManager(
            quarkDao = quarkAccountDao(), ucDao = ucAccountDao(), xunleiDao = xunleiAccountDao(),
            baiduDao = baiduAccountDao(), c139Dao = c139AccountDao(), pan123Dao = pan123AccountDao(),
            pan115Dao = pan115AccountDao(), guangyaDao = guangyaAccountDao(), ilanzouDao = ilanzouAccountDao(),
            lanzouDao = lanzouAccountDao(), videoDao = videoAccountDao(),
        )
    }

    @Test
    fun `password-protected backup restores every platform into an empty database, a wrong password restores nothing`() = runBlocking {
        fillAll()
        val manager = backupManager()
        val encrypted = manager.export("口令-42", onlyLoggedIn = true)
        // This second export has no password. It is kept for the plain importJson check at the
        // end.
        val plain = manager.export("", onlyLoggedIn = true)
        assertTrue(AuthCrypto.isEncrypted(encrypted))
        // The first table's secret must not appear as plain text anywhere in the encrypted export.
        assertTrue(secret(tables[0]) !in encrypted)
        val file = File(Files.createTempDirectory("yunx-backup").toFile(), manager.defaultBackupFileName(encrypted = true))
        assertTrue(manager.saveTo(encrypted, file))
        // Empties every table so that the imports below restore into an empty database.
        tables.forEach { it.clear() }

        // assertThrows takes a non-suspending lambda, hence the inner runBlocking. The password
        // differs by one character, and the check below shows that a failed import writes no rows.
        assertThrows(AuthCrypto.WrongPasswordException::class.java) { runBlocking { manager.importEncrypted(file.readText(), "口令-41") } }
        assertTrue(tables.all { it.read() == null })

        // With one account per table, the import must report exactly tables.size restored
        // accounts.
        assertEquals(tables.size, manager.importEncrypted(file.readText(), "口令-42"))
        tables.forEach { assertEquals(secret(it), it.read(), it.name) }
        tables.forEach { it.clear() }
        // After emptying the tables again, the export without a password must import the same
        // number of accounts through importJson.
        assertEquals(tables.size, manager.importJson(plain))
    }

    @Test
    fun `switching the encryption level where supported keeps old rows readable`() = runBlocking {
        fillAll()
        val settings = SettingsRepository()
        // The level in effect before the test, restored in the finally block whatever the loop
        // did.
        val savedLevel = settings.dbEncryptionLevel
        val keyFile = DbEncryptionManager.keyFile()
        try {
            for (level in DbEncryptionLevel.entries) {
                // The key file is captured before each switch so that an unsupported level can be
                // shown to leave it byte for byte unchanged.
                val before = keyFile.readBytes()
                val result = DbEncryptionManager.switchTo(level)
                if (level.isSupported) {
                    assertTrue(result.isSuccess, "$level: $result")
                    assertEquals(level, DbEncryptionManager.effectiveLevel())
                    // The child JVM opens the database from scratch under the new level. The
                    // trailing space in the expected text follows from ReadAccount printing "
                    // from=" right after the cookie.
                    val (code, out) = ChildJvm.run(ReadAccount::class.java.name)
                    assertEquals(0, code, out)
                    assertTrue("cookie=${secret(tables[0])} " in out, out)
                } else {
                    assertTrue(result.isFailure, "$level")
                    assertArrayEquals(before, keyFile.readBytes(), "$level")
                }
            }
        } finally {
            settings.dbEncryptionLevel = savedLevel
        }
    }

    @Test
    fun `moving the database and cache folders copies them and remembers the old paths`() = runBlocking {
        fillAll()
        val settings = SettingsRepository()
        val target = Files.createTempDirectory("yunx-db-moved").toFile()
        // The source holds one file under download-tmp and one under jcef-bundle. The migration
        // below must copy one file and report two self-healing entries.
        val cacheSource = Files.createTempDirectory("yunx-cache").toFile().apply {
            File(this, "download-tmp/7/part_0").apply { parentFile.mkdirs() }.writeText("0123")
            File(this, "jcef-bundle/lib.so").apply { parentFile.mkdirs() }.writeText("x")
        }
        val cacheTarget = File(target, "cache")
        try {
            // A null result means the empty target is accepted. Once the database files have been
            // copied there, the same check must return non-null.
            assertEquals(null, StorageMigrator.checkDatabaseTarget(target))
            val report = StorageMigrator.migrateDatabase(AppContext.dbDir, target)
            // Remembers the old folder before setDbDir changes the setting. The child JVM later
            // prints this remembered path as "from=".
            StorageMigrator.rememberCleanupForDatabase(AppContext.dbDir)
            settings.setDbDir(target)
            // At least two files must be copied, and none skipped.
            assertTrue(report.copiedFiles >= 2 && report.skipped.isEmpty(), "$report")
            assertTrue(StorageMigrator.checkDatabaseTarget(target) != null)

            val cacheReport = StorageMigrator.migrateCache(cacheSource, cacheTarget)
            StorageMigrator.rememberCleanupForCache(cacheSource)
            assertEquals(1, cacheReport.copiedFiles)
            assertEquals(2, cacheReport.selfHealingEntries)
            assertEquals("0123", File(cacheTarget, "download-tmp/7/part_0").readText())

            // A fresh start opens the moved database with the moved key.
            val (code, out) = ChildJvm.run(ReadAccount::class.java.name)
            assertEquals(0, code, out)
            assertTrue("cookie=${secret(tables[0])} from=${AppContext.dbDir.absolutePath}" in out, out)
            // Migrating the cache records its source path under storage_cache_migrated_from.
            assertEquals(cacheSource.absolutePath, AppContext.miscPrefs.get("storage_cache_migrated_from", ""))
        } finally {
            // Clears the moved-folder setting even when an assertion failed.
            settings.setDbDir(null)
        }
    }

    @Test
    fun `a cache folder reached through a link is moved with its layout`() {
        val root = Files.createTempDirectory("yunx-linked").toFile()
        val real = File(root, "real").apply { File(this, "download-tmp/7/part_0").apply { parentFile.mkdirs() }.writeText("0123") }
        // The cache is passed through a symbolic link. migrateCache must copy the real folder's
        // contents, keeping the download-tmp/7/part_0 layout, and not the link itself.
        val link = Files.createSymbolicLink(File(root, "link").toPath(), real.toPath()).toFile()
        val report = StorageMigrator.migrateCache(link, File(root, "moved"))
        assertEquals(1, report.copiedFiles)
        assertEquals("0123", File(root, "moved/download-tmp/7/part_0").readText())
    }

    @Test
    fun `the next start removes the moved files from the old database and cache folders, unless moved back`() {
        val root = Files.createTempDirectory("yunx-moved").toFile()
        val (oldDb, newDb, oldCache, newCache) = listOf("db", "db2", "cache", "cache2").map { File(root, it).apply { mkdirs() } }
        // Three database files, the key and an extra notes.txt. After cleanup only notes.txt may
        // remain in the old folder.
        listOf("yunx.db", "yunx.db-wal", "yunx.db-shm", "credential.key", "notes.txt").forEach { File(oldDb, it).writeText(it) }
        File(oldCache, "download-tmp/7/part_0").apply { parentFile.mkdirs() }.writeText("0123")
        File(oldCache, "jcef-bundle/lib.so").apply { parentFile.mkdirs() }.writeText("x")
        StorageMigrator.migrateDatabase(oldDb, newDb)
        StorageMigrator.migrateCache(oldCache, newCache)
        StorageMigrator.rememberCleanupForDatabase(oldDb)
        // The cache is remembered as newCache, which is the folder passed to cleanupMigratedFrom.
        // This counts as moved back, so the old cache must survive the first cleanup.
        StorageMigrator.rememberCleanupForCache(newCache)
        StorageMigrator.cleanupMigratedFrom(newDb, newCache)
        assertEquals(listOf("notes.txt"), oldDb.list()!!.toList())
        assertTrue(File(oldCache, "download-tmp/7/part_0").isFile)

        // Once the real old cache path is remembered, the second cleanup deletes that folder
        // completely and leaves the new folders intact.
        StorageMigrator.rememberCleanupForCache(oldCache)
        StorageMigrator.cleanupMigratedFrom(newDb, newCache)
        assertEquals(false, oldCache.exists())
        assertTrue(File(newDb, "yunx.db").isFile && File(newCache, "download-tmp/7/part_0").isFile)
        // Both remembered paths are cleared once cleanup has run.
        assertEquals("" to "", AppContext.miscPrefs.get("storage_db_migrated_from", "") to AppContext.miscPrefs.get("storage_cache_migrated_from", ""))
    }
}

/** A fresh start of the program's data layer: prints the primary Quark cookie and the remembered old database folder. */
object ReadAccount {
    @JvmStatic
    fun main(args: Array<String>) = runBlocking {
        val cookie = AppDatabase.get().quarkAccountDao().getAccount()?.cookie
        // The tests search this output for "cookie=<secret> " and "cookie=<secret> from=<path>",
        // so the field order and the single spaces must stay as they are.
        println("cookie=$cookie from=${AppContext.miscPrefs.get("storage_db_migrated_from", "")} dbDir=${AppContext.dbDir}")
    }
}
