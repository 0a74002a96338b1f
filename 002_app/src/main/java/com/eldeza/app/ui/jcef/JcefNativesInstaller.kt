/*
 * Unpacks a gzip-compressed tar of CEF native libraries into an install directory, skipping the
 * work when an earlier unpack still checks out. ensureInstalled locates the archive, stamps it
 * with its length and modification time, and asks isReady, which checks marker files and then
 * manifestMatches for every listed file size. On any mismatch, extract unpacks into a sibling
 * directory, writes its bookkeeping files there and swaps it in. Errors thrown during extraction
 * are logged and returned as false.
 */
package com.eldeza.app.ui.jcef

import com.eldeza.app.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

/**
 * 将 CEF natives 压缩包解包到指定目录。
 */
object JcefNativesInstaller {

    private const val TAG = "YunX-Jcef"

    private const val ARCHIVE_NAME = "jcef-natives.tar.gz"
    private const val READY_MARKER = ".yunx-natives-ready"
    private const val MANIFEST = ".yunx-natives-manifest"
    private const val BUFFER_SIZE = 64 * 1024

    /**
     * 确保 natives 已解包；已解包且有效则直接返回。
     * @return true 表示可用；false 表示未找到压缩包或解包失败（失败原因已记日志）。
     */
    fun ensureInstalled(installDir: File): Boolean {
        val archive = findArchive() ?: return false

        // Replacing the archive changes the stamp: length 5000 and modification time 42 give
        // "5000-42", and any difference forces a fresh unpack.
        val stamp = "${archive.length()}-${archive.lastModified()}"
        if (isReady(installDir, stamp)) return true

        return try {
            extract(archive, installDir, stamp)
            Log.i(TAG, "CEF natives extracted: ${installDir.absolutePath}")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "CEF natives extract failed (${archive.absolutePath})", t)
            false
        }
    }

    /**
     * 判据：install.lock + build_meta.json + 就绪标记匹配 + manifest 内全部文件 size 校验。
     */
    private fun isReady(installDir: File, stamp: String): Boolean {
        if (!File(installDir, "install.lock").isFile) return false
        if (!File(installDir, "build_meta.json").isFile) return false
        val marker = File(installDir, READY_MARKER)
        if (!marker.isFile || marker.readText().trim() != stamp) return false
        return manifestMatches(installDir)
    }

    /**
     * manifest 行格式：`relPath\tsizeBytes`；任一文件缺失或 size 不符即视为未就绪，触发重新解包。
     */
    private fun manifestMatches(installDir: File): Boolean {
        val manifest = File(installDir, MANIFEST)
        // An absent or unreadable manifest, or one with no lines, means not ready rather than an
        // exception.
        val lines = runCatching { manifest.readLines() }.getOrNull() ?: return false
        if (lines.isEmpty()) return false
        for (line in lines) {
            if (line.isBlank()) continue
            val tab = line.indexOf('\t')
            // A line with no tab, or a tab in first place (empty path), invalidates the whole
            // manifest.
            if (tab <= 0) return false
            val rel = line.substring(0, tab)
            val size = line.substring(tab + 1).toLongOrNull() ?: return false
            val f = File(installDir, rel)
            if (!f.isFile || f.length() != size) {
                Log.w(TAG, "CEF natives 清单不符，将重新解包: $rel")
                return false
            }
        }
        return true
    }

    /**
     * 依次在 java.library.path 各目录、jpackage app 目录、user.dir 下搜索 [ARCHIVE_NAME]，返回第一个存在的文件。
     */
    private fun findArchive(): File? {
        // LinkedHashSet keeps the order of adds as the search priority and tries a repeated path
        // only once.
        val candidates = LinkedHashSet<File>()
        (System.getProperty("java.library.path") ?: "")
            .split(File.pathSeparatorChar)
            .filter { it.isNotBlank() }
            .forEach { candidates.add(File(it, ARCHIVE_NAME)) }
        System.getProperty("jpackage.app-path")?.let { ap ->
            File(ap).parentFile?.let { candidates.add(File(it, "app/$ARCHIVE_NAME")) }
        }
        candidates.add(File(System.getProperty("user.dir") ?: ".", "app/$ARCHIVE_NAME"))
        candidates.add(File(System.getProperty("user.dir") ?: ".", ARCHIVE_NAME))
        return candidates.firstOrNull { it.isFile }
    }

    private fun extract(archive: File, installDir: File, stamp: String) {
        val parent = installDir.parentFile
            ?: throw IllegalStateException("无法定位 CEF 上级目录: ${installDir.absolutePath}")
        if (!parent.isDirectory && !parent.mkdirs()) {
            throw IllegalStateException("无法创建 CEF 上级目录: ${parent.absolutePath}")
        }
        // Unpacking into a sibling directory keeps a half-written tree away from installDir; a
        // leftover from an interrupted run is deleted first.
        val temp = File(parent, "${installDir.name}.extracting")
        if (temp.exists() && !temp.deleteRecursively()) {
            throw IllegalStateException("无法清理临时解包目录: ${temp.absolutePath}")
        }
        // mkdirs returns false when the directory already exists, so the isDirectory check keeps
        // that case from failing.
        if (!temp.mkdirs() && !temp.isDirectory) {
            throw IllegalStateException("无法创建临时解包目录: ${temp.absolutePath}")
        }
        val root = temp.canonicalFile
        val manifestBuilder = StringBuilder()

        GzipCompressorInputStream(BufferedInputStream(FileInputStream(archive), BUFFER_SIZE)).use { gz ->
            TarArchiveInputStream(gz).use { tar ->
                var total = 0L
                while (true) {
                    val entry = tar.nextEntry ?: break
                    // A name like "./lib\a.so" becomes "lib/a.so", and that form is what the
                    // manifest records.
                    val entryName = entry.name.replace('\\', '/').removePrefix("./")
                    if (entryName.isBlank() || entryName == ".") continue

                    // 防止条目路径跳出解包根目录
                    val target = File(root, entryName).canonicalFile
                    // Canonicalising resolves "..": with root /x/cef.extracting, entry "../evil"
                    // becomes /x/evil, lacks the prefix and is skipped; the appended separator
                    // also rejects /x/cef.extractingZ.
                    if (!target.path.startsWith(root.path + File.separator) && target != root) {
                        Log.w(TAG, "跳过越界条目: $entryName")
                        continue
                    }
                    if (entry.isDirectory) {
                        target.mkdirs()
                        continue
                    }
                    target.parentFile?.mkdirs()
                    // A link entry becomes a link again; writing it as a file would leave it empty.
                    if (entry.isSymbolicLink) {
                        java.nio.file.Files.createSymbolicLink(target.toPath(), File(entry.linkName).toPath())
                        continue
                    }
                    // copyTo reads only the current entry's bytes and returns the count, which
                    // feeds both the total and the manifest.
                    val size = FileOutputStream(target).use { out ->
                        tar.copyTo(out, BUFFER_SIZE)
                    }
                    val mode = entry.mode
                    // Mode 0755 has group and other execute bits, so the file becomes executable
                    // for everyone; 0700 gives owner-only execute.
                    if (mode and 0b001_001_001 != 0) {
                        target.setExecutable(true, mode and 0b000_001_001 == 0)
                    }
                    total += size
                    // Only regular files reach here, so directories and links are never
                    // size-checked by manifestMatches.
                    manifestBuilder.append(entryName).append('\t').append(size).append('\n')
                }
                Log.i(TAG, "CEF natives unpacked: ${total / 1024 / 1024} MB")
            }
        }

        // These files are written after the manifest is built, so it does not list them.
        File(temp, "install.lock").createNewFile()
        File(temp, READY_MARKER).writeText(stamp)
        File(temp, MANIFEST).writeText(manifestBuilder.toString())

        // The old directory is removed only once the new tree is complete.
        if (installDir.exists() && !installDir.deleteRecursively()) {
            throw IllegalStateException("无法清理旧的 CEF 目录: ${installDir.absolutePath}")
        }
        if (!temp.renameTo(installDir)) {
            throw IllegalStateException("无法启用新解包的 CEF 目录: ${installDir.absolutePath}")
        }
    }
}
