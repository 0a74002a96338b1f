/*
 * Exercises GopeedEngine end to end: install from a zip, start in a temporary work folder, query
 * the version, then uninstall. The engine's state lives in one object that both tests share, so
 * each test installs again from a new archive. After all tests finish, the class stops the engine
 * and deletes the work folder.
 */
package com.eldeza.app.data.gopeed

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Installing, starting and removing the engine through the real [GopeedEngine], from an archive of the stand-in in stubs/gopeed. */
class GopeedEngineTest {
    companion object {
        val work: File = Files.createTempDirectory("gopeed-test").toFile()

        /** Packs the stand-in engine the way a user gets it: a zip with the `gopeed` program in a folder. */
        fun standInArchive(): File = File.createTempFile("gopeed-standin", ".zip").also { zip ->
            zip.deleteOnExit()
            ZipOutputStream(zip.outputStream()).use { out ->
                File("stubs/gopeed").listFiles()!!.filter { it.isFile }.forEach { f ->
                    out.putNextEntry(ZipEntry("gopeed-standin/${f.name}"))
                    f.inputStream().use { it.copyTo(out) }
                }
            }
        }

        @JvmStatic
        @AfterAll
        fun cleanUp() {
            // Stops the engine first, so nothing the tests started is still using the work folder
            // when it is deleted.
            runBlocking { GopeedEngine.stop() }
            work.deleteRecursively()
        }
    }

    @Test
    fun `install from an archive, start and read the version`() = runBlocking {
        val bin = GopeedEngine.installFromArchive(standInArchive())
        assertTrue(bin.canExecute(), "$bin")
        // A fresh install leaves the engine STOPPED until start is called with a work folder.
        assertEquals(GopeedEngine.State.STOPPED, GopeedEngine.state.value)
        GopeedEngine.start(work)
        assertEquals(GopeedEngine.State.RUNNING, GopeedEngine.state.value)
        assertTrue(GopeedEngine.version().isNotBlank())
    }

    @Test
    fun `uninstall stops the engine and removes it`() = runBlocking {
        GopeedEngine.installFromArchive(standInArchive())
        GopeedEngine.start(work)
        GopeedEngine.uninstall()
        // Uninstall also stops the engine that was just started.
        assertEquals(GopeedEngine.State.NOT_INSTALLED, GopeedEngine.state.value)
        // After uninstall, version fails with IOException and start refuses with
        // IllegalStateException.
        assertThrows<java.io.IOException> { runBlocking { GopeedEngine.version() } }
        assertThrows<IllegalStateException> { runBlocking { GopeedEngine.start(work) } }
        // Makes the runBlocking block, and so the test method, return Unit rather than the
        // exception that assertThrows yields. JUnit only runs test methods that return void.
        Unit
    }
}
