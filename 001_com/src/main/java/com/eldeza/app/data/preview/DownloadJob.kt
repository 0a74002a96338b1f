/*
 * Streams one HTTP download into a local MP4 file on a background daemon thread and lets a caller
 * poll until enough of it is on disk to play. start launches runDownload, which fetches the URL
 * through manual redirect handling, writes 64 KiB chunks and publishes progress through volatile
 * fields. awaitPlayable polls those fields and checkFaststart, which scans the downloaded prefix
 * for the top-level moov box. cancel can run from another thread at any time; it stops the loop,
 * closes the streams and deletes the partial file.
 */
package com.eldeza.app.data.preview

import com.eldeza.app.data.download.HlsRequestPolicy
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response

/**
 * 单路下载：写入本地 MP4 文件，同时扫描前缀判断是否 faststart。
 * 缓存 HEAD 结果，避免每个 chunk 重扫。
 */
private class DownloadJob(
    private val url: HttpUrl,
    private val headers: Map<String, String>,
    private val file: File,
) {
    /**
     * Redirects are turned off here so executeWithRedirects can follow them itself and rebuild
     * headers for each hop.
     */
    private val client = HttpClients.apiClient().newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    @Volatile
    private var downloaded: Long = 0

    @Volatile
    private var total: Long = -1

    @Volatile
    private var failure: Throwable? = null

    @Volatile
    private var finished = false

    @Volatile
    private var cancelled = false

    @Volatile
    private var response: Response? = null

    @Volatile
    private var out: OutputStream? = null

    @Volatile
    private var worker: Thread? = null

    /**
     * Once non-null, this cached verdict is returned without rescanning.
     */
    @Volatile
    private var headResult: Boolean? = null
    /**
     * Not volatile: it is only touched by checkFaststart, on the thread polling awaitPlayable.
     */
    private var lastScanBytes = -1L

    fun start() {
        val t = Thread({ runDownload() }, "preview-mp4-writer").apply { isDaemon = true }
        t.start()
        worker = t
    }

    fun cancel() {
        // The flag makes repeated calls no-ops; closing the response and the stream unblocks a
        // worker stuck in a read before the join.
        if (cancelled) return
        cancelled = true
        runCatching { response?.close() }
        runCatching { out?.close() }
        runCatching { worker?.join(1_000) }
        runCatching { file.delete() }
    }

    /** playable=true：已 faststart 足量下载，或至少兼容下载成功 */
    fun awaitPlayable(timeoutMs: Long, pollMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (cancelled) return false
            if (failure != null) return false
            val fs = checkFaststart()
            // With total 3 MiB, need is 3 MiB; with total -1 or 20 MiB, need is 8 MiB.
            if (fs == true) {
                // 至多等待前 8 MiB，总长更短时等待全部内容
                val need = total.takeIf { it in 0 until 8_388_608L } ?: 8_388_608L
                if (downloaded >= need) return true
            }
            // A completed download counts as playable even when the file is not faststart.
            if (finished) {
                return downloaded > 0
            }
            Thread.sleep(pollMs)
        }
        return false
    }

    private fun runDownload() {
        try {
            val resp = executeWithRedirects() ?: throw IOException("无法连接上游")
            response = resp
            resp.use {
                // contentLength is -1 when unknown, which awaitPlayable treats as "wait for 8
                // MiB".
                total = it.body?.contentLength() ?: -1L
                val body = it.body ?: throw IOException("响应无内容")
                val o = FileOutputStream(file)
                out = o
                val buf = ByteArray(65_536)
                body.byteStream().use { ins ->
                    while (!cancelled) {
                        val n = ins.read(buf)
                        if (n < 0) break
                        o.write(buf, 0, n)
                        downloaded += n
                    }
                }
                o.flush()
            }
            finished = true
        } catch (e: Throwable) {
            // A failure caused by cancel closing the streams is not recorded or logged.
            if (!cancelled) {
                failure = e
                Log.w("YunX-Preview", "MP4 预览下载中断: ${e::class.simpleName} ${e.message}")
            }
        } finally {
            runCatching { out?.close() }
            if (cancelled) runCatching { file.delete() }
        }
    }

    private fun executeWithRedirects(): Response? {
        var target = url
        // Hops 0 to 5 allow at most six requests; a redirect on the sixth gives null.
        repeat(6) { hop ->
            val b = Request.Builder().url(target)
            // Headers are recomputed against the current target and the first URL on every hop.
            for ((k, v) in HlsRequestPolicy.headersFor(target, url, headers)) {
                b.header(k, v)
            }
            // A network exception becomes null rather than propagating.
            val r = runCatching { client.newCall(b.get().build()).execute() }.getOrNull() ?: return null
            if (r.code in 300..399) {
                val loc = r.header("Location")
                r.close()
                val next = HlsRequestPolicy.resolve(target, loc ?: return null) ?: return null
                if (hop >= 5) return null
                target = next
                return@repeat
            }
            return if (r.isSuccessful) r else run {
                r.close()
                return null
            }
        }
        return null
    }

    /** true=faststart，false=非 faststart，null=数据不足 */
    private fun checkFaststart(): Boolean? {
        headResult?.let { return it }
        val len = downloaded
        // Rescans only when at least 8 bytes exist and more have arrived since the last scan.
        if (len < 8 || len == lastScanBytes) return headResult
        lastScanBytes = len
        return scanForMoov(len).also { headResult = it }
    }

    private fun scanForMoov(len: Long): Boolean? {
        // Only the first 4 MiB of the file is examined.
        val maxScan = minOf(len, 4_194_304L)
        if (maxScan < 8) return null
        val data = ByteArray(maxScan.toInt())
        val read = runCatching {
            FileInputStream(file).use { it.read(data) }
        }.getOrDefault(-1)
        if (read < 8) return null
        var pos = 0
        // Walks top-level boxes, each a 4-byte big-endian size plus a 4-byte type; e.g. an ftyp of
        // size 32 at 0 moves pos to 32.
        while (pos + 8 <= read) {
            var size = readUInt32(data, pos)
            val type = String(data, pos + 4, 4, Charsets.ISO_8859_1)
            var headerLen = 8L
            // Size 1 means a 64-bit size follows, making the header 16 bytes; size 0 means the box
            // runs to the end of the bytes read.
            if (size == 1L) {
                if (pos + 16 > read) return null
                size = readUInt64(data, pos + 8)
                headerLen = 16L
            } else if (size == 0L) {
                size = read.toLong() - pos
            }
            if (size < headerLen) return null
            when (type) {
                "moov" -> return if (pos + size <= read) true else null
                "mdat", "moof" -> return false
            }
            val next = pos + size
            if (next > read) return null
            pos = next.toInt()
        }
        return null
    }

    /**
     * Big-endian unsigned 32-bit value, kept in a Long so sizes above 2^31 stay positive.
     */
    private fun readUInt32(d: ByteArray, o: Int): Long =
        ((d[o].toLong() and 0xFF) shl 24) or
            ((d[o + 1].toLong() and 0xFF) shl 16) or
            ((d[o + 2].toLong() and 0xFF) shl 8) or
            (d[o + 3].toLong() and 0xFF)

    /**
     * Big-endian 64-bit value, one byte per shift.
     */
    private fun readUInt64(d: ByteArray, o: Int): Long {
        var v = 0L
        repeat(8) { i -> v = (v shl 8) or (d[o + i].toLong() and 0xFF) }
        return v
    }
}
