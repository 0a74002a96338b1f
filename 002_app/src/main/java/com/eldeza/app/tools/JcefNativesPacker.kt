/*
 * Repacks the one .tar.gz bundle inside a native jar into a new gzip-compressed tar, streaming
 * each entry from the input archive straight to the output without unpacking to disk. main picks
 * the bundle, decompresses it and walks its tar entries in order. keep decides for each path
 * whether it survives. Each kept entry is rebuilt and its bytes are copied, and a summary line
 * reports both sizes and how many non-directory entries were written.
 */
package com.eldeza.app.tools

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.apache.commons.compress.compressors.gzip.GzipParameters

/**
 * 把 jcef-natives-* jar 里的 .tar.gz 拆开，过滤 locale 资源后以 gzip 9 级重新打包。
 *
 * 用法：JcefNativesPacker <jcef-natives-*.jar> <out.tar.gz>
 */
object JcefNativesPacker {
    /** locales/ 下只保留这些 locale，其余移除 */
    private val KEEP_LOCALES = setOf("zh-CN")

    /**
     * 64 KiB, used both for the buffered file stream and for each entry copy.
     */
    private const val BUFFER_SIZE = 1024 * 64
    /**
     * Level 9 is gzip's highest level, which gives the smallest output at the cost of packing
     * time.
     */
    private const val COMPRESSION_LEVEL = 9

    @JvmStatic
    fun main(args: Array<String>) {
        // Only the first two arguments are read, and any extra ones are ignored.
        require(args.size >= 2) { "用法: JcefNativesPacker <jcef-natives-*.jar> <out.tar.gz>" }
        val inJar = File(args[0])
        val outTar = File(args[1])
        require(inJar.isFile) { "原生包不存在: $inJar" }
        // A bare file name has no parent, so in that case no directory is created.
        outTar.parentFile?.mkdirs()

        var entryCount = 0
        // If the jar holds several .tar.gz entries, only the first one in the jar's entry order is
        // repacked.
        ZipFile(inJar).use { zip ->
            val bundle = zip.entries().asSequence()
                .firstOrNull { it.name.endsWith(".tar.gz") }
                ?: error("jar 内没有 .tar.gz: $inJar")
            // The true argument makes the reader decode concatenated gzip members, so a bundle
            // made of several members is read to its end.
            zip.getInputStream(bundle).use { rawIn ->
                GzipCompressorInputStream(rawIn, true).use { gzIn ->
                    TarArchiveInputStream(gzIn).use { tarIn ->
                        BufferedOutputStream(FileOutputStream(outTar), BUFFER_SIZE).let { fos ->
                            val gzParams = GzipParameters().apply { compressionLevel = COMPRESSION_LEVEL }
                            // The buffered file stream is not wrapped in use. It is closed through
                            // gzOut, after tarOut writes the tar end blocks and gzOut writes the
                            // gzip trailer.
                            GzipCompressorOutputStream(fos, gzParams).use { gzOut ->
                                TarArchiveOutputStream(gzOut).use { tarOut ->
                                    tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
                                    // Entries are read until nextEntry returns null. The POSIX
                                    // long-file mode set above stores names longer than 100
                                    // characters in PAX headers.
                                    while (true) {
                                        val e = tarIn.nextEntry ?: break
                                        // Stripping a leading ./ means that ./locales/x.pak and
                                        // locales/x.pak are filtered and stored the same way.
                                        val name = e.name.removePrefix("./")
                                        // A skipped entry's data need not be read, because
                                        // nextEntry moves past it.
                                        if (!keep(name)) continue
                                        // A fresh entry copies only name, link type and target,
                                        // mode and modification time, so ownership fields from the source are not
                                        // carried over. Size is set for files only; directory
                                        // entries keep size 0.
                                        val newE = (if (e.isSymbolicLink) TarArchiveEntry(name, TarConstants.LF_SYMLINK)
                                            else if (e.isLink) TarArchiveEntry(name, TarConstants.LF_LINK)
                                            else TarArchiveEntry(name)).apply {
                                            // A symlink target is kept verbatim because it is
                                            // relative to the link. A hard-link target is an
                                            // archive path, so it is normalized like the entry
                                            // names.
                                            if (e.isSymbolicLink) linkName = e.linkName
                                            if (e.isLink) linkName = e.linkName.removePrefix("./")
                                            mode = e.mode
                                            modTime = e.modTime
                                            if (!e.isDirectory) size = e.size
                                        }
                                        // The header goes first. The size set above must match the
                                        // bytes copied, or the tar writer rejects the entry.
                                        tarOut.putArchiveEntry(newE)
                                        if (!e.isDirectory) {
                                            tarIn.copyTo(tarOut, BUFFER_SIZE)
                                            // Links have size 0, so copyTo writes nothing for
                                            // them. entryCount still counts them along with files,
                                            // but not directories.
                                            entryCount++
                                        }
                                        tarOut.closeArchiveEntry()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Integer division is used here, so a 900 KiB output prints as 0 MB.
        println(
            "jcef natives repacked: ${outTar.name} ${outTar.length() / 1024 / 1024} MB " +
                "(from ${inJar.name} ${inJar.length() / 1024 / 1024} MB, $entryCount files, gzip level $COMPRESSION_LEVEL)"
        )
    }

    /** locales/ 以外的路径一律保留；locales/ 下只保留 KEEP_LOCALES 中的语言包 */
    private fun keep(name: String): Boolean {
        if (!name.startsWith("locales/")) return true
        val rest = name.removePrefix("locales/")
        // 去掉目录项末尾的 /
        val clean = rest.trimEnd('/')
        // locales/zh-CN.pak becomes zh-CN and is kept, while en-US.pak is dropped. locales/ itself
        // trims to empty and is kept, so its directory entry survives. A nested path such as
        // locales/zh-CN/x keeps its inner slash and is dropped.
        return clean.isEmpty() || KEEP_LOCALES.contains(clean.removeSuffix(".pak"))
    }
}
