/*
 * Checks download rules directly, without a download server. The HLS request policy decides which
 * headers go to which host and which segment URLs are allowed. The link helpers recognise P2P
 * links, orphan cleanup works on the temporary chunk folders, and DownloadSaver must handle saves
 * of one name racing each other.
 */
package com.eldeza.app.data.download

import com.eldeza.app.AppContext
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.db.DownloadTaskEntity
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DownloadRulesTest {
    @Test
    fun `HLS requests send credentials only to their origin and never downgrade to http`() {
        val origin = "https://v.example.com/a/index.m3u8".toHttpUrl()
        val headers = mapOf("Cookie" to "c", "Referer" to "r", "User-Agent" to "u")
        // A segment on the playlist's own host receives every header.
        assertEquals(headers, HlsRequestPolicy.headersFor("https://v.example.com/a/1.ts".toHttpUrl(), origin, headers))
        // A segment on another host receives only User-Agent, so the cookie and referer stay with
        // their origin.
        assertEquals(mapOf("User-Agent" to "u"), HlsRequestPolicy.headersFor("https://cdn.example.net/1.ts".toHttpUrl(), origin, headers))
        // An absolute http segment URL is refused (null). A relative one resolves against the
        // playlist: "../b/2.ts" from /a/index.m3u8 gives /b/2.ts.
        assertNull(HlsRequestPolicy.resolve(origin, "http://v.example.com/a/1.ts"))
        assertEquals("https://v.example.com/b/2.ts", HlsRequestPolicy.resolve(origin, "../b/2.ts").toString())
        assertNull(HlsRequestPolicy.initialUrl("http://v.example.com/a.mp4"))
    }

    @Test
    fun `P2P links are recognised with their display names`() {
        val magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=My%20Film"
        assertTrue(P2PLink.matches(magnet))
        assertEquals("My Film", P2PLink.displayName(magnet))
        // Without an xt parameter, the text is not treated as a magnet link.
        assertFalse(MagnetLink.isMagnet("magnet:?dn=x"))
        assertEquals("ed2k", P2PLink.platformFor("ed2k://|file|a.iso|100|HASH|/"))
    }

    @Test
    fun `orphan cleanup removes only old chunk folders of deleted tasks`() = runBlocking {
        // A live task whose chunk folder, named by its id, must survive even though that folder is
        // old.
        val liveId = AppDatabase.get().downloadTaskDao().insert(DownloadTaskEntity(url = "http://127.0.0.1/x", fileName = "x", status = 2))
        // Four days in milliseconds: 4 × 86,400,000 = 345,600,000.
        val old = System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000
        fun chunkDir(name: String, modified: Long) =
            File(AppContext.downloadTmpDir, name).apply { mkdirs(); File(this, "part_0").writeBytes(ByteArray(10)); setLastModified(modified) }
        val orphan = chunkDir("987654321", old)
        val fresh = chunkDir("987654322", System.currentTimeMillis())
        val live = chunkDir("$liveId", old)
        // The orphan holds 10 bytes. The result is checked with >= because other leftovers in the
        // shared folder may be removed too.
        assertTrue(DownloadCacheMaintenance.cleanupOrphans() >= 10)
        assertFalse(orphan.exists())
        assertTrue(fresh.exists() && live.exists())
        DownloadCacheMaintenance.refreshMaintenanceStats()
        // The fresh folder and the live folder still hold 10 bytes each.
        assertTrue(DownloadCacheMaintenance.usageSnapshot().segmentBytes >= 20)
    }

    @Test
    fun `downloads of one name that finish at once each keep a file of their own`() {
        val dir = Files.createTempDirectory("yunx-save").toString()
        val start = CountDownLatch(1)
        // Sixteen threads, each with a temporary file of its own holding its index, wait on the
        // latch so that all of them call save for "n.txt" at once.
        val saved = (0 until 16).map { i ->
            val part = File(dir, ".$i.tmp").apply { writeText("$i") }
            var path = ""
            // Each thread is paired with a getter for its path. join() below makes the path
            // written by the thread visible before the getter reads it.
            thread { start.await(); path = DownloadSaver.save("n.txt", part, dir) } to { path }
        }
        start.countDown()
        val paths = saved.map { (t, path) -> t.join(); path() }
        // All sixteen contents must be found at the returned paths, so no two saves were given the
        // same file.
        assertEquals((0 until 16).map { "$it" }.toSet(), paths.map { File(it).readText() }.toSet())
    }
}
