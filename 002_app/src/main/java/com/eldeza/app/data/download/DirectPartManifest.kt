/*
 * Keeps resume state for a chunked download written directly into one part file, in a plan file
 * and a done file whose paths DownloadSaver derives from that part. The plan stores total, chunk
 * count and chunk size as key=value lines; the done file gets one `index sha256` line per finished
 * chunk and can be rewritten in sorted form. Errors never propagate: writers log or return false,
 * and readers return null or an empty map.
 */
package com.eldeza.app.data.download

import com.eldeza.app.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest

internal object DirectPartManifest {

    data class Plan(val total: Long, val chunkCount: Int, val chunkSize: Long)

    /**
     * 分块计划——先写 .tmp 再 rename 替换。
     */
    fun writePlan(part: File, plan: Plan): Boolean = runCatching {
        val tmp = File(part.absolutePath + ".plan.tmp")
        tmp.writeText(
            "total=${plan.total}\nchunks=${plan.chunkCount}\nchunkSize=${plan.chunkSize}\n",
        )
        val target = DownloadSaver.directPlanFile(part)
        target.delete()
        tmp.renameTo(target)
    }.isSuccess

    /** 解析失败、缺字段或有非正值都返 null */
    fun readPlan(part: File): Plan? = runCatching {
        val f = DownloadSaver.directPlanFile(part)
        if (!f.isFile) return@runCatching null
        val kv = f.readLines().mapNotNull {
            // limit = 2 keeps any further '=' inside the value; lines without '=' are dropped, and
            // on duplicate keys toMap keeps the last one.
            val p = it.split('=', limit = 2)
            if (p.size == 2) p[0].trim() to p[1].trim() else null
        }.toMap()
        val total = kv["total"]?.toLongOrNull() ?: return@runCatching null
        val chunkCount = kv["chunks"]?.toIntOrNull() ?: return@runCatching null
        val chunkSize = kv["chunkSize"]?.toLongOrNull() ?: return@runCatching null
        // A zero or negative field rejects the whole plan, e.g. chunks=0 returns null.
        if (total <= 0L || chunkCount <= 0 || chunkSize <= 0L) return@runCatching null
        Plan(total, chunkCount, chunkSize)
    }.getOrNull()

    /**
     * 已完成块索引 → sha256；格式不符的行（如崩时半写的一行）跳过。
     */
    fun readDone(part: File): Map<Int, String> = runCatching {
        val f = DownloadSaver.directDoneFile(part)
        if (!f.isFile) return@runCatching emptyMap<Int, String>()
        val out = HashMap<Int, String>()
        f.forEachLine { line ->
            val p = line.trim().split(' ', limit = 2)
            if (p.size == 2) {
                val idx = p[0].toIntOrNull()
                val hex = p[1].trim()
                // A repeated index later in the file overwrites the earlier hash; only the length
                // of 64 is checked, not whether the characters are hex.
                if (idx != null && idx >= 0 && hex.length == 64) out[idx] = hex
            }
        }
        out
    }.getOrDefault(emptyMap())

    /** Append 一行 `index sha256`；并发块写靠 @Synchronized 串行化 */
    @Synchronized
    fun appendDone(part: File, index: Int, hash: String) {
        runCatching {
            // Opened in append mode on each call; a failed write is only logged, so that chunk
            // simply is not recorded as done.
            FileOutputStream(DownloadSaver.directDoneFile(part), true).use { os ->
                os.write("$index $hash\n".toByteArray(Charsets.UTF_8))
                os.flush()
            }
        }.onFailure { Log.w("YunX-DL", "直写：写进度清单失败：${it.message}") }
    }

    /** 对文件中从 [start] 起 [length] 字节的一段算 sha256；读不满返回 null */
    fun hashRange(file: File, start: Long, length: Long): String? = runCatching {
        val md = MessageDigest.getInstance("SHA-256")
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            val buf = ByteArray(1024 * 1024)
            var remaining = length
            while (remaining > 0) {
                // Each read asks for at most min(1 MiB, remaining) bytes, so nothing past the
                // range is hashed.
                val read = raf.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                if (read <= 0) break
                md.update(buf, 0, read)
                remaining -= read
            }
            // A short file ends the loop at end of stream: with 100 bytes, start 80 and length 40,
            // 20 bytes are read and remaining stays 20, giving null.
            if (remaining != 0L) return@runCatching null
        }
        md.digest().toHexDigest()
    }.getOrNull()

    /**
     * 按索引排序整份重写 done 清单——先写 .tmp 再 rename 替换。
     */
    @Synchronized
    fun rewriteDone(part: File, entries: Map<Int, String>) {
        runCatching {
            // Entries are written in ascending index order as `index hash` lines, the same format
            // readDone parses.
            val tmp = File(part.absolutePath + ".done.tmp")
            tmp.bufferedWriter(Charsets.UTF_8).use { w ->
                for ((k, h) in entries.toSortedMap()) w.write("$k $h\n")
            }
            val target = DownloadSaver.directDoneFile(part)
            target.delete()
            tmp.renameTo(target)
        }.onFailure { Log.w("YunX-DL", "直写：重写进度清单失败：${it.message}") }
    }
}
