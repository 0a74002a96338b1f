/*
 * Exercises the settings pages' jobs by calling the same functions and action objects the pages
 * call, with mutableStateOf holders in place of screen state. The tests read and write the shared
 * SettingsRepository, ThemeController, AppDatabase and AppContext, so several put back what they
 * changed, at their end or in finally blocks. The top-level main runs in a child JVM, started by
 * the theme test through ChildJvm.run with the class name SettingsJobsTestKt, so it sees only what
 * a fresh start loads. The release and announcement tests reset the StandIn data first and then
 * add entries through StandIn.admin.
 */
package com.eldeza.app.ui.screens

import androidx.compose.runtime.mutableStateOf
import com.eldeza.app.AppContext
import com.eldeza.app.ChildJvm
import com.eldeza.app.StandIn
import com.eldeza.app.data.backup.AuthBackupManager
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.db.QuarkAccountEntity
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.download.TestDownloads
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.data.update.UpdateChecker
import com.eldeza.app.ui.MainScreenAnnouncementCheck
import com.eldeza.app.ui.MainScreenStartupUpdateCheck
import com.eldeza.app.ui.theme.ThemeController
import com.eldeza.app.ui.viewmodel.AnnouncementViewModel
import com.eldeza.app.util.Log
import com.eldeza.app.util.LogExporter
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Prints the theme a fresh start of the program reads. */
fun main() {
    // Prints dark mode, colour mode and seed colour separated by commas, the format the theme test
    // searches for in the output.
    println("theme=${ThemeController.darkMode},${ThemeController.colorMode},${ThemeController.seedColor}")
}

/** The Settings tab's jobs, through the functions its pages call. */
class SettingsJobsTest {
    private val settings = SettingsRepository()

    @Test
    fun `theme - dark mode and custom colour apply at once and after a restart`() {
        val default = ThemeController.colorScheme(dark = true).primary
        ThemeController.updateDarkMode(2)
        // presetColors[3].second is the colour saved here and later expected in the child's
        // output.
        SeedColorSelectAction(presetColors[3].second)()
        // While the colour mode is unchanged, picking a seed leaves the dark scheme's primary as
        // it was; only after updateColorMode(2) does the primary differ.
        assertEquals(default, ThemeController.colorScheme(dark = true).primary)
        ThemeController.updateColorMode(2)
        assertTrue(ThemeController.isDark())
        assertNotEquals(default, ThemeController.colorScheme().primary)
        val (code, out) = ChildJvm.run("com.eldeza.app.ui.screens.SettingsJobsTestKt")
        assertEquals(0, code, out)
        // The child prints what a fresh start reads, so "theme=2,2,<seed>" shows that both modes
        // and the colour were stored.
        assertTrue("theme=2,2,${presetColors[3].second}" in out, out)
        // Restores both modes; the check confirms isDark is false again.
        ThemeController.updateDarkMode(1)
        ThemeController.updateColorMode(0)
        assertFalse(ThemeController.isDark())
    }

    @Test
    fun `download folder and per-platform threads reach the download manager`() {
        val dir = Files.createTempDirectory("yunx-dl").toString()
        settings.setDownloadDirUri(dir)
        settings.setDownloadThreads("baidu", 4)
        settings.setDownloadThreads("quark", 24)
        // An entity with an empty saveDir resolves to the folder set above.
        assertEquals(dir, TestDownloads.manager.effectiveSaveDir(DownloadTaskEntity(url = "https://x/a", fileName = "a", saveDir = "")))
        // Each platform key returns its own saved thread count: 4 for baidu, 24 for quark.
        assertEquals(4, TestDownloads.manager.threadProvider("baidu"))
        assertEquals(24, TestDownloads.manager.threadProvider("quark"))
    }

    @Test
    fun `experimental switches - risky ones ask before they turn on, the others change at once`() {
        settings.multiAccountDownload = false
        // A risky switch returns the risk to confirm and leaves the setting unchanged; the
        // confirmed call returns null and applies it.
        assertEquals(MultiAccountRisk.MULTI_ACCOUNT, setExperimentalFeature(settings, "multi_account", true))
        assertFalse(settings.multiAccountDownload)
        assertNull(setExperimentalFeature(settings, "multi_account", true, confirmed = true))
        assertTrue(settings.multiAccountDownload)
        assertEquals(MultiAccountRisk.MULTI_SOURCE, setExperimentalFeature(settings, "multi_source", true))
        // Turning a risky switch off returns null and applies at once, with no confirmation.
        assertNull(setExperimentalFeature(settings, "multi_account", false))
        assertFalse(settings.multiAccountDownload)
        for ((key, read) in listOf<Pair<String, () -> Boolean>>(
            "http2" to { settings.http2Enabled }, "preempt" to { settings.preemptEnabled },
            "direct_single" to { settings.directWriteSingleThread }, "direct_multi" to { settings.directWriteMultiThread },
            "home_shortcut" to { settings.homeShortcutEnabled },
        )) {
            // Each plain switch is flipped, checked and set back, so the stored values end as they
            // began.
            val was = read()
            assertNull(setExperimentalFeature(settings, key, !was))
            assertEquals(!was, read(), key)
            setExperimentalFeature(settings, key, was)
        }
    }

    @Test
    fun `moving the cache folder asks to migrate, copies and saves the new folder, a used database folder is refused`() = runBlocking {
        val cacheState = mutableStateOf(AppContext.cacheDir.absolutePath)
        val dbState = mutableStateOf(AppContext.dbDir.absolutePath)
        val error = mutableStateOf<String?>(null)
        val request = mutableStateOf<MigrateRequest?>(null)
        // The chooser reports through error and request, which the steps below read.
        val chooser = StorageChooser(
            AppContext.cacheDir, AppContext.dbDir, AppContext.cacheDir, AppContext.dbDir,
            AppContext.defaultCacheDir, AppContext.defaultDbDir, settings, cacheState, dbState, error, request,
        )
        val root = Files.createTempDirectory("yunx-move").toFile()
        // A probe file in the current cache folder, to be found again in the target after the
        // copy.
        File(AppContext.cacheDir, "probe.txt").writeText("cached")
        try {
            // Choosing the database folder already in use makes no migration request.
            chooser(StorageKind.DB, AppContext.dbDir)
            assertNull(request.value)
            File(root, "used").mkdirs()
            File(root, "used/yunx.db").writeText("")
            // A folder already holding yunx.db is refused with an error naming that file, and no
            // request is made.
            chooser(StorageKind.DB, File(root, "used"))
            assertTrue(error.value!!.contains("yunx.db"), error.value)
            assertNull(request.value)

            val target = File(root, "cache")
            chooser(StorageKind.CACHE, target)
            // A new cache folder yields a request from the current folder to the target; nothing
            // is copied until runMigration.
            assertEquals(MigrateRequest(StorageKind.CACHE, AppContext.cacheDir, target), request.value)
            // runMigration copies the files, saves the new folder in settings and updates
            // cacheState, as the next three checks show.
            assertTrue(runMigration(request.value!!, settings, cacheState, dbState).isSuccess)
            assertEquals("cached", File(target, "probe.txt").readText())
            assertEquals(target.absoluteFile, settings.getCacheDir()?.absoluteFile)
            assertEquals(target.absolutePath, cacheState.value)
        } finally {
            // Removes the saved cache folder setting this test made.
            settings.setCacheDir(null)
        }
    }

    @Test
    fun `an encrypted backup file asks for its password, then restores the accounts`() = runBlocking {
        val db = AppDatabase.get()
        val manager = with(db) {
            AuthBackupManager(
                quarkDao = quarkAccountDao(), ucDao = ucAccountDao(), xunleiDao = xunleiAccountDao(),
                baiduDao = baiduAccountDao(), c139Dao = c139AccountDao(), pan123Dao = pan123AccountDao(),
                pan115Dao = pan115AccountDao(), guangyaDao = guangyaAccountDao(), ilanzouDao = ilanzouAccountDao(),
                lanzouDao = lanzouAccountDao(), videoDao = videoAccountDao(),
            )
        }
        db.quarkAccountDao().clear()
        // One primary account whose cookie is looked for after the restore.
        db.quarkAccountDao().upsert(QuarkAccountEntity("q", cookie = "backup-cookie", isPrimary = true))
        val file = File(Files.createTempDirectory("yunx-backup").toFile(), manager.defaultBackupFileName(true))
        // Exported with the password pw; the table is then emptied, so only the restore can bring
        // the account back.
        assertTrue(manager.saveTo(manager.export("pw", onlyLoggedIn = true), file))
        db.quarkAccountDao().clear()

        val importing = mutableStateOf(false)
        val pending = mutableStateOf<String?>(null)
        val askPassword = mutableStateOf(false)
        // Importing the encrypted file stops at the password step: askPassword turns true and no
        // account is written yet.
        importBackup(manager, file.path, importing, pending, askPassword)
        assertTrue(askPassword.value)
        assertNull(db.quarkAccountDao().getAccount())
        importEncryptedBackup(manager, pending, "pw", importing)
        assertEquals("backup-cookie", db.quarkAccountDao().getAccount()?.cookie)
        assertNull(pending.value)
        // After the password step pending is null and importing is false again.
        assertFalse(importing.value)
    }

    @Test
    fun `update check - a newer release is offered, not an equal or ignored one, a mandatory one always`() = runBlocking {
        StandIn.admin("releases/reset", JSONObject())
        val found = mutableStateOf<UpdateChecker.Release?>(null)
        val current = UpdateChecker.currentVersion()
        StandIn.admin("releases/releases", JSONObject().put("tag_name", "v$current"))
        // A release tagged with the running version is not offered.
        MainScreenStartupUpdateCheck()(settings, found)
        assertNull(found.value)

        // The prerelease has the higher number but is skipped while acceptPrereleaseUpdate is
        // false, so v8.1.0 is the release found.
        StandIn.admin("releases/releases", JSONObject().put("tag_name", "v9.0.0-beta.1").put("prerelease", true))
        StandIn.admin("releases/releases", JSONObject().put("tag_name", "v8.1.0").put("body", "说明"))
        settings.acceptPrereleaseUpdate = false
        MainScreenStartupUpdateCheck()(settings, found)
        assertEquals("v8.1.0", found.value?.tagName)

        found.value = null
        // Once v8.1.0 is stored as ignored_version it is not offered again.
        AppContext.miscPrefs.put("ignored_version", "v8.1.0")
        MainScreenStartupUpdateCheck()(settings, found)
        assertNull(found.value)

        // The body line min-version: 8.0.0 gets v8.2.0 offered even though its tag is stored as
        // ignored.
        StandIn.admin("releases/releases", JSONObject().put("tag_name", "v8.2.0").put("body", "min-version: 8.0.0"))
        AppContext.miscPrefs.put("ignored_version", "v8.2.0")
        MainScreenStartupUpdateCheck()(settings, found)
        assertEquals("v8.2.0", found.value?.tagName)
        // A beta tag sorts below the plain release with the same number.
        assertTrue(UpdateChecker.compareVersions("v9.0.0-beta.1", "v9.0.0") < 0)
    }

    @Test
    fun `announcements - the list comes newest first and the startup one shows once`() = runBlocking {
        StandIn.admin("releases/reset", JSONObject())
        val id = "notice-${System.nanoTime()}"
        // Two popup announcements with times 1 and 2; the later one is expected first in the list
        // and as the startup announcement.
        StandIn.admin("releases/announcements", JSONObject().put("id", "old").put("title", "旧").put("time", 1).put("popup", true))
        StandIn.admin("releases/announcements", JSONObject().put("id", id).put("title", "新").put("content", "**正文**").put("time", 2).put("popup", true))
        val first = AnnouncementViewModel()
        MainScreenAnnouncementCheck()(first)
        // Waits up to 10 seconds for startupAnnouncement to become non-null.
        assertEquals(id, withTimeout(10_000) { first.startupAnnouncement.first { it != null } }?.id)
        assertEquals(listOf(id, "old"), first.announcements.value.map { it.id })

        val next = AnnouncementViewModel()
        // A second view model's startup check finds nothing to show, because the newest
        // announcement was already shown once.
        next.checkStartup().join()
        assertNull(next.startupAnnouncement.value)
        next.refresh().join()
        // Content comes back as sent, ** markers included.
        assertEquals("**正文**", next.announcements.value.first().content)
    }

    @Test
    fun `diagnostic export packs the program log`() {
        // Writes one log line before the export.
        Log.i("YunX-Test", "diagnostic export probe")
        val zip = LogExporter.exportDiagnosticZip()!!
        // The zip must hold an entry named yunx-desktop.log.
        ZipFile(zip).use { z -> assertTrue(z.entries().asSequence().any { it.name == "yunx-desktop.log" }) }
    }

    @Test
    fun `update check with pre-releases offers the highest beta number`() = runBlocking {
        StandIn.admin("releases/reset", JSONObject())
        // Example: beta.10 must win over beta.2, so the beta number is compared as a number; a
        // plain string comparison would put "beta.2" above "beta.10".
        for (tag in listOf("v9.0.0-beta.2", "v9.0.0-beta.10")) StandIn.admin("releases/releases", JSONObject().put("tag_name", tag).put("prerelease", true))
        val found = mutableStateOf<UpdateChecker.Release?>(null)
        settings.acceptPrereleaseUpdate = true
        try {
            MainScreenStartupUpdateCheck()(settings, found)
        } finally {
            // Puts the prerelease setting back even if the check throws.
            settings.acceptPrereleaseUpdate = false
        }
        assertEquals("v9.0.0-beta.10", found.value?.tagName)
    }
}
