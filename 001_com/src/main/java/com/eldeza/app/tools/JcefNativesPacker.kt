/*
 * Command-line tool that takes the first .tar.gz entry inside a JCEF natives jar and streams it
 * through gzip and tar readers. It writes the entries back out as a new tar, compressed with XZ
 * using an x86 filter ahead of LZMA2. Entries under locales/ are dropped unless their name without
 * .pak is in KEEP_LOCALES, and every other entry is copied with its mode, link target and
 * modification time. Nothing is extracted to disk. Each entry goes straight from input stream to
 * output stream, and the nested use blocks close the tar, then the XZ stream, then the file.
 */
package com.eldeza.app.tools

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.tukaani.xz.FilterOptions
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.X86Options
import org.tukaani.xz.XZOutputStream

/** 将 jcef-natives-*.jar 里的 .tar.gz 重打包为 .tar.xz，在包内删掉非简体中文的语言包 */
object JcefNativesPacker {
    /** 保留的语言包（locales/ 下的文件名，不含 .pak） */
    private val KEEP_LOCALES = setOf("zh-CN")

    @JvmStatic
    fun main(args: Array<String>) {
        // Only the first two arguments are read, and any extra ones are ignored.
        require(args.size >= 2) { "用法: JcefNativesPacker <jcef-natives-*.jar> <out.tar.xz>" }
        val srcJar = File(args[0])
        val outTarXz = File(args[1])
        require(srcJar.isFile) { "原生包不存在: $srcJar" }

        // parentFile is null for a bare file name, and the output is then created relative to the
        // working directory.
        outTarXz.parentFile?.mkdirs()

        // Counts every kept entry that is not a directory, links included, since those also take
        // the copy branch.
        var kept = 0
        ZipFile(srcJar).use { zip ->
            val gzEntry = zip.entries().asSequence().firstOrNull { it.name.endsWith(".tar.gz") }
                ?: error("jar 内没有 .tar.gz: $srcJar")
            zip.getInputStream(gzEntry).use { rawIn ->
                GzipCompressorInputStream(rawIn, true).use { gzipIn ->
                    TarArchiveInputStream(gzipIn).use { tarIn ->
                        BufferedOutputStream(FileOutputStream(outTarXz), BUFFER_SIZE).use { out ->
                            val opts: Array<FilterOptions> = arrayOf(X86Options(), LZMA2Options(PRESET))
                            XZOutputStream(out, opts).use { xzOut ->
                                TarArchiveOutputStream(xzOut).use { tarOut ->
                                    // 长路径使用 POSIX 扩展头
                                    tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
                                    while (true) {
                                        val entry = tarIn.nextEntry ?: break
                                        // Stripping "./" lets "./locales/en-US.pak" become
                                        // "locales/en-US.pak", so it reaches the locale check and
                                        // is written without the prefix.
                                        val rel = entry.name.removePrefix("./")
                                        if (!shouldKeepEntry(rel)) continue

                                        val out = TarArchiveEntry(rel, entry.linkFlag).apply {
                                            mode = entry.mode
                                            linkName = entry.linkName
                                            modTime = entry.modTime
                                            // Directory entries carry no data, so their size is
                                            // left at the default.
                                            if (!entry.isDirectory) size = entry.size
                                        }
                                        tarOut.putArchiveEntry(out)
                                        if (!entry.isDirectory) {
                                            // tarIn returns end-of-stream at the end of the
                                            // current entry, so copyTo copies only this entry's
                                            // bytes, matching the size set above.
                                            tarIn.copyTo(tarOut, BUFFER_SIZE)
                                            kept++
                                        }
                                        // Each entry must be closed before the next
                                        // putArchiveEntry, whether or not data was written.
                                        tarOut.closeArchiveEntry()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Sizes use integer division, so a 5,000,000-byte file is reported as 4 MB.
        println("jcef natives repacked: ${outTarXz.name} ${outTarXz.length() / 1024 / 1024} MB " +
                "(from ${srcJar.name} ${srcJar.length() / 1024 / 1024} MB, $kept files, preset $PRESET)")
    }

    /**
     * Examples: "locales/zh-CN.pak" gives stem "zh-CN" and is kept, "locales/en-US.pak" is
     * dropped, and "locales/" trims to an empty name and is kept so the directory itself survives.
     */
    private fun shouldKeepEntry(rel: String): Boolean {
        if (!rel.startsWith("locales/")) return true
        val name = rel.removePrefix("locales/").trimEnd('/')
        if (name.isEmpty()) return true
        val stem = name.removeSuffix(".pak")
        return stem in KEEP_LOCALES
    }

    private const val PRESET = 6
    private const val BUFFER_SIZE = 64 * 1024
}
