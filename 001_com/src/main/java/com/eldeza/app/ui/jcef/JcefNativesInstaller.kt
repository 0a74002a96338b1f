/*
 * Finds the CEF natives tar.xz archive and unpacks it into an install directory, skipping the work
 * when a marker shows the same archive was already unpacked. ensureInstalled drives the flow:
 * findArchive picks the first existing candidate path, a stamp built from the archive's size and
 * modification time is compared by isInstalled, and otherwise extractArchive wipes and refills the
 * directory. install.lock and the ready marker are written only after extraction succeeds, so an
 * interrupted run is retried on the next call.
 */
package com.eldeza.app.ui.jcef

import com.eldeza.app.util.Log

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.tukaani.xz.XZInputStream

/**
 * 查找 jcef-natives.tar.xz 并解压到 CEF 安装目录。
 */
object JcefNativesInstaller {

    private const val TAG = "YunX-Jcef"
    private const val ARCHIVE_NAME = "jcef-natives.tar.xz"
    private const val READY_MARKER = ".yunx-natives-ready"
    private const val BUFFER_SIZE = 64 * 1024

    /**
     * @return true 表示安装目录已就绪；false 表示未找到归档或解压失败。
     */
    fun ensureInstalled(installDir: File): Boolean {
        val archive = findArchive() ?: return false
        // Length 1000 and lastModified 5000 give "1000-5000"; an archive with a different size or
        // time forces a fresh extraction.
        val stamp = "${archive.length()}-${archive.lastModified()}"
        if (isInstalled(installDir, stamp)) return true

        return try {
            extractArchive(archive, installDir)
            File(installDir, "install.lock").createNewFile()
            File(installDir, READY_MARKER).writeText(stamp)
            Log.i(TAG, "CEF natives extracted: ${installDir.absolutePath}")
            true
        } catch (e: Throwable) {
            Log.e(TAG, "CEF natives extract failed (${archive.absolutePath})", e)
            false
        }
    }

    private fun isInstalled(installDir: File, stamp: String): Boolean {
        // All three files must exist and the marker's trimmed text must equal the current stamp.
        if (!File(installDir, "install.lock").isFile) return false
        if (!File(installDir, "build_meta.json").isFile) return false
        val ready = File(installDir, READY_MARKER)
        return ready.isFile && ready.readText().trim() == stamp
    }

    private fun findArchive(): File? {
        // LinkedHashSet keeps the search order and drops duplicate paths.
        val candidates = LinkedHashSet<File>()

        // An unset property becomes "", whose single blank piece is filtered out.
        val libraryPath = System.getProperty("java.library.path").orEmpty()
        libraryPath.split(File.pathSeparatorChar).filter { it.isNotBlank() }
            .forEach { dir -> candidates.add(File(dir, ARCHIVE_NAME)) }

        System.getProperty("jpackage.app-path")?.let { appPath ->
            val dir = File(appPath).parentFile
            if (dir != null) {
                candidates.add(File(dir, "app/$ARCHIVE_NAME"))
            }
        }

        // Falls back to the working directory, or "." when user.dir is unset.
        candidates.add(File(System.getProperty("user.dir") ?: ".", "app/$ARCHIVE_NAME"))
        candidates.add(File(System.getProperty("user.dir") ?: ".", ARCHIVE_NAME))

        // The first candidate that is a regular file wins; null makes ensureInstalled return
        // false.
        return candidates.firstOrNull { it.isFile }
    }

    private fun extractArchive(archive: File, targetDir: File) {
        // Removing the old tree keeps files from a previous archive from lingering.
        if (targetDir.exists() && !targetDir.deleteRecursively()) {
            throw IllegalStateException("无法清理旧的 CEF 目录: ${targetDir.absolutePath}")
        }
        // mkdirs also returns false when the directory already exists, so that case alone is not
        // an error.
        if (!targetDir.mkdirs() && !targetDir.isDirectory) {
            throw IllegalStateException("无法创建 CEF 目录: ${targetDir.absolutePath}")
        }

        val canonicalTarget = targetDir.canonicalFile
        XZInputStream(BufferedInputStream(FileInputStream(archive), BUFFER_SIZE)).use { xz ->
            TarArchiveInputStream(xz).use { tar ->
                var total = 0L
                while (true) {
                    val entry = tar.nextEntry ?: break
                    // "./a\\b.so" becomes "a/b.so".
                    val name = entry.name
                        .replace('\\', '/')
                        .removePrefix("./")
                    // Root entries map to the target itself and need no action.
                    if (name.isBlank() || name == ".") continue

                    // Canonicalizing resolves "..", so an entry like "../x" lands outside the
                    // target and fails the next check.
                    val target = File(canonicalTarget, name).canonicalFile
                    // Appending the separator stops a sibling such as "dir2" from passing as
                    // inside "dir".
                    if (!target.path.startsWith(canonicalTarget.path + File.separator) &&
                        target != canonicalTarget
                    ) {
                        Log.w(TAG, "跳过越界条目: $name")
                        continue
                    }

                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else if (entry.isSymbolicLink) {
                        // A link entry becomes a link again; writing it as a file would leave it empty.
                        target.parentFile?.mkdirs()
                        // The link text is stored as written. A second entry for the same path
                        // throws here and fails the whole install.
                        java.nio.file.Files.createSymbolicLink(target.toPath(), File(entry.linkName).toPath())
                    } else {
                        target.parentFile?.mkdirs()
                        // total counts only bytes of regular files.
                        FileOutputStream(target).use { out ->
                            total += tar.copyTo(out, BUFFER_SIZE)
                        }
                        // Keep the execute bits recorded in the archive entry.
                        val mode = entry.mode
                        // 0b001_001_001 selects the owner, group and other execute bits.
                        if ((mode and 0b001_001_001) != 0) {
                            // Owner-only when group and other execute bits are clear: 0755 makes
                            // the file executable for all, 0700 for the owner only, and 0644 is
                            // skipped.
                            target.setExecutable(true, (mode and 0b000_001_001) == 0)
                        }
                    }
                }
                // Integer division, so archives under 1 MB report 0.
                Log.i(TAG, "CEF natives unpacked: ${total / 1024 / 1024} MB")
            }
        }
    }
}
