/*
 * Builds small JCEF native jars in a temporary directory, each a zip holding linux-amd64.tar.gz.
 * It runs them through JcefNativesPacker.main, which writes lib/jcef-natives.tar.gz, and then
 * JcefNativesInstaller.ensureInstalled, which unpacks into a jcef-bundle directory. Each test sets
 * java.library.path to that lib directory before installing and restores the old value in finally.
 * One test checks file contents, locale dropping and repair of a damaged install. The other checks
 * executable bits and symbolic links.
 */
package com.eldeza.app.ui.jcef

import com.eldeza.app.tools.JcefNativesPacker
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JcefNativesTest {
    @Test
    fun `the packer's archive is what the installer unpacks, other locales dropped`() {
        val dir = Files.createTempDirectory("jcef-natives").toFile()
        // Entry names start with ./ as in a tar made from a directory; the installed files carry
        // no prefix, as libjcef.so below shows.
        val files = mapOf(
            "./build_meta.json" to "{}", "./libjcef.so" to "so-bytes",
            "./locales/zh-CN.pak" to "zh", "./locales/en-US.pak" to "en",
        )
        val jar = File(dir, "jcef-natives-linux-amd64.jar")
        ZipOutputStream(jar.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("linux-amd64.tar.gz"))
            // gz and tar are not closed with use, since closing them would close zip. finish
            // writes the tar end blocks and the gzip trailer while the zip stays open for
            // closeEntry.
            val gz = GzipCompressorOutputStream(zip)
            val tar = TarArchiveOutputStream(gz)
            for ((name, text) in files) {
                // The header size must equal the bytes written next; every text here is ASCII, so
                // its length in chars equals its length in bytes.
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = text.length.toLong() })
                tar.write(text.toByteArray())
                tar.closeArchiveEntry()
            }
            tar.finish()
            gz.finish()
            zip.closeEntry()
        }
        val libDir = File(dir, "lib").apply { mkdirs() }
        // The first argument is the input jar, the second the archive to write.
        JcefNativesPacker.main(arrayOf(jar.path, File(libDir, "jcef-natives.tar.gz").path))

        val old = System.getProperty("java.library.path")
        System.setProperty("java.library.path", libDir.path)
        try {
            val install = File(dir, "jcef-bundle")
            assertTrue(JcefNativesInstaller.ensureInstalled(install))
            assertEquals("so-bytes", File(install, "libjcef.so").readText())
            assertTrue(File(install, "locales/zh-CN.pak").isFile)
            // Of the two locale files only zh-CN.pak is installed; en-US.pak is dropped.
            assertFalse(File(install, "locales/en-US.pak").exists())
            // A damaged install is noticed and unpacked again.
            File(install, "libjcef.so").writeText("x")
            // Overwriting libjcef.so makes the install differ from the archive; the second call
            // still returns true and brings back the original content.
            assertTrue(JcefNativesInstaller.ensureInstalled(install))
            assertEquals("so-bytes", File(install, "libjcef.so").readText())
        } finally {
            System.setProperty("java.library.path", old)
            dir.deleteRecursively()
        }
    }

    @Test
    fun `executables and links keep their kind through packer and installer`() {
        val dir = Files.createTempDirectory("jcef-natives").toFile()
        val jar = File(dir, "jcef-natives-linux-amd64.jar")
        ZipOutputStream(jar.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("linux-amd64.tar.gz"))
            val gz = GzipCompressorOutputStream(zip)
            val tar = TarArchiveOutputStream(gz)
            for ((name, mode) in listOf("./build_meta.json" to "644", "./jcef_helper" to "755")) {
                // Modes 100644 and 100755 are octal, where the leading 100 marks a regular file;
                // size 2 matches the two bytes of "{}".
                tar.putArchiveEntry(TarArchiveEntry(name).apply { this.mode = "100$mode".toInt(8); size = 2 })
                tar.write("{}".toByteArray())
                tar.closeArchiveEntry()
            }
            // A symlink entry has no data, so closeArchiveEntry follows directly; linkName is
            // relative to the link's own directory.
            tar.putArchiveEntry(TarArchiveEntry("./helper", TarConstants.LF_SYMLINK).apply { linkName = "jcef_helper" })
            tar.closeArchiveEntry()
            tar.finish()
            gz.finish()
            zip.closeEntry()
        }
        val libDir = File(dir, "lib").apply { mkdirs() }
        val packed = File(libDir, "jcef-natives.tar.gz")
        JcefNativesPacker.main(arrayOf(jar.path, packed.path))
        TarArchiveInputStream(GzipCompressorInputStream(packed.inputStream())).use { tar ->
            val link = generateSequence { tar.nextEntry }.first { it.name == "helper" }
            assertTrue(link.isSymbolicLink)
            assertEquals("jcef_helper", link.linkName)
        }

        val old = System.getProperty("java.library.path")
        System.setProperty("java.library.path", libDir.path)
        try {
            val install = File(dir, "jcef-bundle")
            assertTrue(JcefNativesInstaller.ensureInstalled(install))
            // Only the helper written with mode 755 must come out executable; the 644 file must
            // not.
            assertTrue(File(install, "jcef_helper").canExecute())
            assertFalse(File(install, "build_meta.json").canExecute())
            assertEquals("jcef_helper", Files.readSymbolicLink(File(install, "helper").toPath()).toString())
        } finally {
            System.setProperty("java.library.path", old)
            dir.deleteRecursively()
        }
    }
}
