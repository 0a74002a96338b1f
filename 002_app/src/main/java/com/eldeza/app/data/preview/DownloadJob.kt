/*
 * Downloads an MP4 into a file on a daemon thread while another thread polls whether enough of it
 * is present to start playback. start launches runDownload, which follows redirects itself through
 * openStream and copies the body in 64 KB chunks. Along the way it updates the volatile fields
 * downloaded, total, finished and failure. awaitPlayable polls those fields and calls headScan,
 * which caches the first definite answer from scanBoxes reading the file's leading boxes. cancel
 * may run on another thread: it closes the response and output, waits up to one second for the
 * writer, and deletes the file.
 */
package com.eldeza.app.data.preview

import com.eldeza.app.data.download.HlsRequestPolicy
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * MP4 渐进下载任务：把源站字节流写到文件，同时按 moov 原子判断可播性。
 *
 * 可播性 = "moov 完整出现在已下字节范围内 + 已下载 ≥ 8MB（总长更小时取全文）"。
 * moov 出现在 mdat/moof 之后的 MP4 不判为可播，只能等下载结束。
 */
internal class DownloadJob(
    private val url: HttpUrl,
    private val headers: Map<String, String>,
    private val file: File,
) {
    // 重定向由 openStream 手动处理。
    private val client: OkHttpClient = HttpClients.apiClient().newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    @Volatile private var downloaded: Long = 0
    /**
     * Stays -1 while the length is unknown or before the response arrives.
     */
    @Volatile private var total: Long = -1L
    @Volatile private var failure: Throwable? = null
    @Volatile private var finished = false
    @Volatile private var cancelled = false

    // 这些字段同时被下载线程写入、主线程 cancel 时读取，需要可见性，用 @Volatile。
    @Volatile private var response: Response? = null
    @Volatile private var out: java.io.OutputStream? = null
    @Volatile private var worker: Thread? = null
    /**
     * Holds the first true or false from scanBoxes; once it is set, the file is never reread.
     */
    @Volatile private var headResult: Boolean? = null
    // 上次扫描时的已下字节数，避免对同样的数据重复扫描。
    private var lastScanBytes: Long = -1L

    fun start() {
        worker = Thread({ runDownload() }, "preview-mp4-writer").apply {
            isDaemon = true
            start()
        }
    }

    fun cancel() {
        // Repeat calls do nothing. Closing the response and output first makes a blocked read or
        // write in the worker throw, so the one-second join can return.
        if (cancelled) return
        cancelled = true
        runCatching { response?.close() }
        runCatching { out?.close() }
        runCatching { worker?.join(1_000) }
        // 删除未下完的文件
        runCatching { file.delete() }
    }

    /**
     * Returns true once the head holds a complete moov and downloaded reaches the target. If the
     * download ends first, it returns whether any bytes arrived, even without a moov.
     */
    fun awaitPlayable(timeoutMs: Long, pollMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (cancelled) return false
            if (failure != null) return false
            // 只在真正有新增字节时重扫 moov/mdat；不要完整读同一个静态文件。
            val scan = headScan()
            if (scan == true) {
                // For example, a total of 3 MB gives a target of 3 MB, while 20 MB or an unknown
                // total (-1) gives 8 MB.
                val target = if (total in 0L until 8L * 1024 * 1024) total else 8L * 1024 * 1024
                if (downloaded >= target) return true
            }
            if (finished) return downloaded > 0
            Thread.sleep(pollMs)
        }
        return false
    }

    private fun runDownload() {
        try {
            // A null from openStream covers call errors, non-2xx responses and too many redirects.
            // It becomes an IOException that is recorded as failure.
            val resp = openStream() ?: throw IOException("无法连接上游")
            response = resp
            resp.use { r ->
                total = r.body?.contentLength() ?: -1L
                val body = r.body ?: throw IOException("响应无内容")
                val output = FileOutputStream(file)
                out = output
                val buffer = ByteArray(64 * 1024)
                body.byteStream().use { input ->
                    while (!cancelled) {
                        // The cancelled flag is checked between reads. A read that is already
                        // blocked is ended by cancel closing the response instead.
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                    }
                }
                output.flush()
            }
            finished = true
        } catch (t: Throwable) {
            // Exceptions caused by cancel closing the streams are not recorded as failure.
            if (!cancelled) {
                failure = t
                Log.w("YunX-Preview", "MP4 预览下载中断: ${t::class.simpleName} ${t.message}")
            }
        } finally {
            runCatching { out?.close() }
            // 取消时删除半文件
            if (cancelled) runCatching { file.delete() }
        }
    }

    private fun openStream(): Response? {
        var current = url
        // Attempts run from 0 to 5, and a redirect on the last attempt returns null, so at most
        // five redirects are followed. Each hop's headers come from HlsRequestPolicy, given both
        // the hop and the original URL.
        repeat(6) { attempt ->
            val builder = Request.Builder()
                .url(current)
                .apply {
                    HlsRequestPolicy.headersFor(current, url, headers).forEach { (k, v) -> header(k, v) }
                }
            val resp = runCatching { client.newCall(builder.get().build()).execute() }.getOrNull() ?: return null
            when {
                resp.code in 300..399 -> {
                    val location = resp.header("Location")
                    // The redirect response is closed before its Location header, resolved against
                    // the current URL, becomes the next target.
                    resp.close()
                    val next = location?.let { HlsRequestPolicy.resolve(current, it) }
                    if (next == null || attempt == 5) return null
                    current = next
                }
                resp.isSuccessful -> return resp
                else -> {
                    resp.close()
                    return null
                }
            }
        }
        return null
    }

    /**
     * 扫描文件头前 4MB：找到完整 moov ⇒ true；先遇到 mdat/moof ⇒ false；
     * 数据不够判断时返回 null，等下一轮。
     */
    private fun headScan(): Boolean? {
        headResult?.let { return it }
        val have = downloaded
        // Fewer than 8 bytes cannot hold a box header. An unchanged byte count means the previous
        // null still stands.
        if (have < 8 || have == lastScanBytes) return headResult
        lastScanBytes = have
        val result = scanBoxes(have)
        headResult = result
        return result
    }

    private fun scanBoxes(available: Long): Boolean? {
        // Only the first 4 MB are parsed, so if the leading boxes run past that before moov, the
        // answer stays null.
        val headCap = available.coerceAtMost(4L * 1024 * 1024)
        if (headCap < 8) return null
        // 把文件头读进内存再解析 box
        val buf = ByteArray(headCap.toInt())
        // A single read may return fewer bytes than the buffer holds, so n, not headCap, bounds
        // the parse.
        val n = runCatching { FileInputStream(file).use { it.read(buf) } }.getOrDefault(-1)
        if (n < 8) return null
        var cursor = 0
        while (cursor + 8 <= n) {
            // Each box starts with a 4-byte big-endian size and a 4-byte type. For example, size
            // bytes 00 00 00 18 with type ftyp mark a 24-byte box, so the cursor moves to 24.
            var size = readUInt32(buf, cursor)
            val type = String(buf, cursor + 4, 4, Charsets.ISO_8859_1)
            val boxHeader: Long
            if (size == 1L) {
                // size==1：后跟 64 位扩展大小
                if (cursor + 16 > n) return null
                size = readUInt64(buf, cursor + 8)
                boxHeader = 16
            } else if (size == 0L) {
                // size==0 表示 box 一直到文件尾
                size = n.toLong() - cursor
                boxHeader = 8
            } else boxHeader = 8
            // A size smaller than its own header would not move the cursor forward, so the scan
            // stops with null.
            if (size < boxHeader) return null
            // moov counts only when it fits entirely within n. For example, a moov at offset 24
            // with size 1000 needs n of at least 1024; otherwise null asks for another poll.
            when (type) {
                "moov" ->
                    return if (cursor + size <= n) true else null
                "mdat", "moof" -> return false // 没 moov 就到 mdat → 不可预览
            }
            // A box that runs past the bytes read means the next header is not available yet.
            if (cursor + size > n) return null
            cursor = (cursor + size).toInt()
        }
        return null
    }

    /**
     * Masking with 0xFF removes the sign extension of Kotlin's signed bytes before shifting.
     */
    private fun readUInt32(b: ByteArray, offset: Int): Long {
        return ((b[offset].toLong() and 0xFF) shl 24) or
            ((b[offset + 1].toLong() and 0xFF) shl 16) or
            ((b[offset + 2].toLong() and 0xFF) shl 8) or
            (b[offset + 3].toLong() and 0xFF)
    }

    /**
     * Builds a 64-bit big-endian value eight bits at a time, most significant byte first.
     */
    private fun readUInt64(b: ByteArray, offset: Int): Long {
        var v = 0L
        for (i in 0 until 8) v = (v shl 8) or (b[offset + i].toLong() and 0xFF)
        return v
    }
}
