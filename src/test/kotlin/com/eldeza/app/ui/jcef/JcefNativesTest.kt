package com.eldeza.app.ui.jcef

import com.eldeza.app.tools.JcefNativesPacker
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JcefNativesTest {
    @Test
    fun `the packer's archive is what the installer unpacks, other locales dropped`() {
        val dir = Files.createTempDirectory("jcef-natives").toFile()
        val files = mapOf(
            "./build_meta.json" to "{}", "./libjcef.so" to "so-bytes",
            "./locales/zh-CN.pak" to "zh", "./locales/en-US.pak" to "en",
        )
        val jar = File(dir, "jcef-natives-linux-amd64.jar")
        ZipOutputStream(jar.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("linux-amd64.tar.gz"))
            val gz = GzipCompressorOutputStream(zip)
            val tar = TarArchiveOutputStream(gz)
            for ((name, text) in files) {
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = text.length.toLong() })
                tar.write(text.toByteArray())
                tar.closeArchiveEntry()
            }
            tar.finish()
            gz.finish()
            zip.closeEntry()
        }
        val libDir = File(dir, "lib").apply { mkdirs() }
        JcefNativesPacker.main(arrayOf(jar.path, File(libDir, "jcef-natives.tar.gz").path))

        val old = System.getProperty("java.library.path")
        System.setProperty("java.library.path", libDir.path)
        try {
            val install = File(dir, "jcef-bundle")
            assertTrue(JcefNativesInstaller.ensureInstalled(install))
            assertEquals("so-bytes", File(install, "libjcef.so").readText())
            assertTrue(File(install, "locales/zh-CN.pak").isFile)
            assertFalse(File(install, "locales/en-US.pak").exists())
            // A damaged install is noticed and unpacked again.
            File(install, "libjcef.so").writeText("x")
            assertTrue(JcefNativesInstaller.ensureInstalled(install))
            assertEquals("so-bytes", File(install, "libjcef.so").readText())
        } finally {
            System.setProperty("java.library.path", old)
            dir.deleteRecursively()
        }
    }
}
