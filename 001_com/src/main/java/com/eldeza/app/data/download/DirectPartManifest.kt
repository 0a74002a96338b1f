/*
 * Keeps two small text files beside a partly written download so that it can resume: a plan file
 * holding total size, chunk count and chunk size, and a progress file with one "index hash" line
 * per finished chunk. Both file paths come from DownloadSaver. The plan and full progress rewrites
 * go through a temp file, a delete and then a rename, while single chunks are appended. Reads
 * return null or an empty map on a missing or bad file. hashRange computes a chunk's SHA-256 so it
 * can be compared with the stored hash.
 */
package com.eldeza.app.data.download

import com.eldeza.app.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * 直写下载的**恢复清单**。
 *
 * - 分块规划清单：保存 total / chunkCount / chunkSize。
 * - 逐块进度清单：成功块逐行追加 `索引 SHA-256`。
 */
internal object DirectPartManifest {

    /**
     * readPlan yields a Plan only when all three values are positive, but writePlan stores
     * whatever it is given.
     */
    data class Plan(val total: Long, val chunkCount: Int, val chunkSize: Long)

    /**
     * 写分块规划清单。
     *
     * 先写到临时文件，再删除旧清单并 renameTo 替换；未抛异常即返回 true。
     */
    fun writePlan(part: File, plan: Plan): Boolean = try {
        val tmp = File("${part.absolutePath}.plan.tmp")
        tmp.writeText("total=${plan.total}\nchunks=${plan.chunkCount}\nchunkSize=${plan.chunkSize}\n")
        val dst = DownloadSaver.directPlanFile(part)
        dst.delete()
        tmp.renameTo(dst)
        true
    } catch (_: Throwable) { false }

    /** 读分块规划清单；缺失或损坏返回 null。 */
    fun readPlan(part: File): Plan? = try {
        val f = DownloadSaver.directPlanFile(part)
        if (!f.isFile) null else {
            // Splitting at the first '=' only keeps any later '=' in the value, lines without '='
            // are dropped, and for a repeated key the last line wins.
            val kv = f.readLines().mapNotNull { line ->
                line.split('=', limit = 2).takeIf { it.size == 2 }
            }.associate { it[0].trim() to it[1].trim() }
            val total = kv["total"]?.toLongOrNull()
            val chunks = kv["chunks"]?.toIntOrNull()
            val chunkSize = kv["chunkSize"]?.toLongOrNull()
            // A plan is rejected if any field is missing, non-numeric, zero or negative.
            if (total != null && chunks != null && chunkSize != null
                && total > 0 && chunks > 0 && chunkSize > 0
            ) Plan(total, chunks, chunkSize) else null
        }
    } catch (_: Throwable) { null }

    /** 读进度清单：索引 → 块 SHA-256。格式不符的行直接丢弃；读取失败返回空表。 */
    fun readDone(part: File): Map<Int, String> = try {
        val f = DownloadSaver.directDoneFile(part)
        if (!f.isFile) emptyMap() else {
            val map = HashMap<Int, String>()
            f.forEachLine { line ->
                val parts = line.trim().split(' ', limit = 2)
                if (parts.size == 2) {
                    val idx = parts[0].toIntOrNull()
                    val hash = parts[1].trim()
                    // The hash must be exactly 64 characters, the hex length of SHA-256. If an
                    // index appears twice, the later line overwrites the earlier one.
                    if (idx != null && idx >= 0 && hash.length == 64) map[idx] = hash
                }
            }
            map
        }
    } catch (_: Throwable) { emptyMap() }

    /** 追加单个成功块的索引与哈希；失败只记日志。 */
    @Synchronized
    fun appendDone(part: File, index: Int, hash: String) {
        try {
            // The true flag opens the file in append mode, and each call opens and closes the file
            // for its single line.
            FileOutputStream(DownloadSaver.directDoneFile(part), true).use { fos ->
                fos.write("$index $hash\n".toByteArray(Charsets.UTF_8))
                fos.flush()
            }
        } catch (e: Throwable) {
            Log.w("YunX-DL", "直写：写进度清单失败：${e.message}")
        }
    }

    /**
     * 重写进度清单为给定条目（按索引排序）。
     *
     * UTF-8 编码；写临时文件后删除旧清单并 renameTo 替换。失败只记日志。
     */
    @Synchronized
    fun rewriteDone(part: File, entries: Map<Int, String>) {
        try {
            val tmp = File("${part.absolutePath}.done.tmp")
            tmp.bufferedWriter(Charsets.UTF_8).use { bw ->
                for ((idx, hash) in entries.toSortedMap()) bw.write("$idx $hash\n")
            }
            val dst = DownloadSaver.directDoneFile(part)
            dst.delete()
            tmp.renameTo(dst)
        } catch (e: Throwable) {
            Log.w("YunX-DL", "直写：重写进度清单失败：${e.message}")
        }
    }

    /**
     * 把 [file] 的 `[start, start+length)` 区间流式喂进 SHA-256，返回 hex；
     * 区间不足 / IO 失败返回 null。
     */
    fun hashRange(file: File, start: Long, length: Long): String? = try {
        val md = MessageDigest.getInstance("SHA-256")
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            val buf = ByteArray(1024 * 1024)
            var remaining = length
            while (remaining > 0) {
                // Each read is capped at the bytes remaining, so it never goes past the range.
                val r = raf.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                if (r <= 0) break
                md.update(buf, 0, r)
                remaining -= r
            }
            // Hitting EOF early leaves remaining above zero, which gives null. For example, with a
            // 10-byte file, start 8 and length 4, only 2 bytes are read.
            if (remaining != 0L) null else md.digest().toHexDigest()
        }
    } catch (_: Throwable) { null }
}
