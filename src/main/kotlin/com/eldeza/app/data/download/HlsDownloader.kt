/*
 * Downloads an HLS stream into one file: download fetches the root playlist, picks a media
 * playlist via resolveMediaPlaylist and parses segment entries with their key and media sequence.
 * It then writes the optional fMP4 init section and every segment, in playlist order, to a single
 * buffered output. Every HTTP request goes through follow, which turns off OkHttp's own redirects
 * and applies HlsRequestPolicy at each hop, so credential headers reach only the start URL's
 * origin and HTTPS never downgrades. exchange ties each blocking OkHttp call to coroutine
 * cancellation. Keys are fetched once per resolved key URL and reused for later segments.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * HLS 播放列表下载：主列表按码率选媒体列表，逐个分片下载（支持 AES-128 与 fMP4 的 `#EXT-X-MAP`），
 * 按顺序拼成一个文件。重定向手动跟随（[HlsRequestPolicy]），凭据头只发给凭据来源。
 */
object HlsDownloader {

    private const val TAG = "YunX-HLS"
    /**
     * At most 5 redirects, so follow makes up to 6 requests per resource.
     */
    private const val MAX_REDIRECTS = 5
    /**
     * Playlist text longer than 4 MiB is rejected by readBoundedText.
     */
    private const val MAX_TEXT_BYTES = 4L * 1024 * 1024
    /**
     * Per-segment byte limit passed to downloadSegment for the init section and for media segments
     * alike.
     */
    private const val MAX_SEGMENT_BYTES = 512L * 1024 * 1024

    /**
     * download uses MP4_INIT for the #EXT-X-MAP section, MP4_FRAGMENT for segments when a map
     * exists and TRANSPORT otherwise.
     */
    enum class SegmentKind { TRANSPORT, MP4_INIT, MP4_FRAGMENT }

    /** 拉到的文本及跟随重定向后的最终地址。 */
    class Fetched(val finalUrl: HttpUrl, val text: String)

    /** AES-128-CBC 分片解密（PKCS#7 填充）。 */
    class SegmentCipher(private val key: ByteArray, private val iv: ByteArray) {
        fun decrypt(input: InputStream): InputStream {
            // A new Cipher is built per call because a Cipher holds CBC state and every segment
            // starts from its own IV; in the JCE name, PKCS5Padding means PKCS#7-style padding on
            // AES's 16-byte blocks.
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            // Decryption happens lazily as the returned stream is read, and the padding is checked
            // at the end of the stream.
            return CipherInputStream(input, cipher)
        }
    }

    /** 一个媒体分片：地址、所用密钥（无加密为 null）与媒体序号。 */
    private class Entry(val uri: String, val key: KeySpec?, val sequence: Long)

    /**
     * iv is null when the #EXT-X-KEY line has no IV attribute, and download then falls back to
     * sequenceIv.
     */
    private class KeySpec(val uri: String, val iv: ByteArray?)

    /**
     * Redirects are turned off so follow can check each Location with HlsRequestPolicy and filter
     * credential headers at every hop.
     */
    private val client: OkHttpClient by lazy {
        HttpClients.downloadClient().newBuilder().followRedirects(false).followSslRedirects(false).build()
    }

    /**
     * 下载 [url] 指向的 HLS 流到 [out]，返回写入的字节数。
     * [onProgress] 回报已完成分片的比例（0..1）。
     */
    suspend fun download(
        url: String,
        headers: Map<String, String>,
        out: File,
        onBytes: suspend (Long) -> Unit,
        onProgress: (Float) -> Unit = {},
    ): Long {
        val start = url.trim().toHttpUrlOrNull() ?: throw IOException("无效的 HLS 地址")
        // The start URL is the credential origin for every later request, including media
        // playlists, keys and segments on other hosts.
        val root = fetchText(start, start, headers) ?: throw IOException("HLS 播放列表获取失败")
        val mediaUrl = resolveMediaPlaylist(root.finalUrl, root.text) ?: throw IOException("不是有效的 HLS 播放列表")
        // When the root is itself a media playlist, resolveMediaPlaylist returns root.finalUrl and
        // its text is reused without a second fetch.
        val media = if (mediaUrl == root.finalUrl) root else fetchText(mediaUrl, start, headers)
            ?: throw IOException("HLS 媒体播放列表获取失败")
        val entries = parseEntries(media.text)
        if (entries.isEmpty()) throw IOException("HLS 播放列表没有分片")
        // Only the first #EXT-X-MAP counts, and it is resolved against the media playlist's final
        // URL.
        val mapUri = parseMapUri(media.text)
        // Keyed by the resolved key URL, so segments that share one key fetch it once.
        val keys = HashMap<HttpUrl, ByteArray>()
        val written = Ref.LongRef()
        out.parentFile?.mkdirs()
        out.outputStream().buffered(256 * 1024).use { output ->
            if (mapUri != null) {
                val initUrl = HlsRequestPolicy.resolve(media.finalUrl, mapUri) ?: throw IOException("HLS 初始化段地址无效")
                downloadSegment(initUrl, start, headers, output, MAX_SEGMENT_BYTES, SegmentKind.MP4_INIT, null) {
                    wroteBytes(written, onBytes, it)
                } ?: throw IOException("HLS 初始化段下载失败")
            }
            val kind = if (mapUri != null) SegmentKind.MP4_FRAGMENT else SegmentKind.TRANSPORT
            entries.forEachIndexed { index, entry ->
                currentCoroutineContext().ensureActive()
                // URIs are resolved against the media playlist's final URL, so relative paths
                // follow any redirect taken while fetching it.
                val segment = HlsRequestPolicy.resolve(media.finalUrl, entry.uri) ?: throw IOException("HLS 分片地址无效")
                val cipher = entry.key?.let { spec ->
                    val keyUrl = HlsRequestPolicy.resolve(media.finalUrl, spec.uri) ?: throw IOException("HLS 密钥地址无效")
                    // The cache is checked first; a fetched key is stored only when fetchKey
                    // returns non-null, and a null aborts the whole download.
                    val key = keys[keyUrl] ?: fetchKey(keyUrl, start, headers)?.also { keys[keyUrl] = it }
                        ?: throw IOException("HLS 密钥获取失败")
                    // An explicit IV wins; otherwise the media sequence becomes the IV, e.g.
                    // sequence 7 gives fifteen zero bytes followed by 0x07.
                    SegmentCipher(key, spec.iv ?: sequenceIv(entry.sequence))
                }
                downloadSegment(segment, start, headers, output, MAX_SEGMENT_BYTES, kind, cipher) {
                    wroteBytes(written, onBytes, it)
                } ?: throw IOException("HLS 分片 ${index + 1}/${entries.size} 下载失败")
                // Progress counts segments, not bytes: after segment 3 of 12 it reports 0.25.
                onProgress((index + 1).toFloat() / entries.size)
            }
        }
        Log.d(TAG, "HLS 下载完成 segments=${entries.size} bytes=${written.element}")
        return written.element
    }

    /** 下载一个分片写入 [output]；被拒绝或内容不符时返回 null，否则返回字节数。 */
    suspend fun downloadSegment(
        segment: HttpUrl,
        credentialOrigin: HttpUrl,
        headers: Map<String, String>,
        output: OutputStream,
        maxBytes: Long,
        kind: SegmentKind,
        encryption: SegmentCipher?,
        onBytes: suspend (Long) -> Unit,
    ): Long? {
        // The holder is shared with FetchToResult, so the reader sees the hop that follow is
        // currently requesting.
        val current = Ref.ObjectRef<HttpUrl>().apply { element = segment }
        val reader = FetchToResult(current, maxBytes, encryption, kind, output, onBytes)
        return follow(current, credentialOrigin, headers) { reader(it) }
    }

    /** 拉取文本（播放列表），跟随重定向。 */
    suspend fun fetchText(url: HttpUrl, credentialOrigin: HttpUrl, headers: Map<String, String>): Fetched? {
        val current = Ref.ObjectRef<HttpUrl>().apply { element = url }
        // current ends at the URL that answered, which becomes finalUrl so relative playlist URIs
        // resolve against it.
        val text = follow(current, credentialOrigin, headers) { fetchTextResult(it, current) } ?: return null
        return Fetched(current.element, text)
    }

    private suspend fun fetchKey(url: HttpUrl, credentialOrigin: HttpUrl, headers: Map<String, String>): ByteArray? {
        val current = Ref.ObjectRef<HttpUrl>().apply { element = url }
        val reader = SegmentCipherKey()
        // A redirect becomes (target, null) and is followed; any other response goes to the key
        // reader, whose result ends the loop.
        return follow(current, credentialOrigin, headers) { response ->
            redirectTarget(response, current.element)?.let { it to null } ?: (null to reader(response))
        }
    }

    /**
     * 请求 [current]，[read] 返回 (下一跳, null) 表示重定向，(null, 值) 表示结果，null 表示失败。
     * 最多跟随 [MAX_REDIRECTS] 次。
     */
    private suspend fun <T> follow(
        current: Ref.ObjectRef<HttpUrl>,
        credentialOrigin: HttpUrl,
        headers: Map<String, String>,
        read: suspend (Response) -> Pair<HttpUrl?, T?>?,
    ): T? {
        // One first request plus up to MAX_REDIRECTS hops; running out of hops returns null, the
        // same as any other failure.
        repeat(MAX_REDIRECTS + 1) {
            val request = Request.Builder().url(current.element).apply {
                // Headers are filtered again for each hop, so a redirect to another host drops
                // Cookie, Referer and Authorization.
                HlsRequestPolicy.headersFor(current.element, credentialOrigin, headers).forEach { (k, v) -> header(k, v) }
            }.build()
            // A null from read means failure and stops at once; a null next marks the final
            // result, even when value is null.
            val (next, value) = exchange(request, read) ?: return null
            if (next == null) return value
            current.element = next
        }
        return null
    }

    /** 执行请求并在 IO 线程读取；协程取消时掐断连接，让阻塞的读取立即返回。 */
    private suspend fun <T> exchange(request: Request, read: suspend (Response) -> T): T = coroutineScope {
        val call = client.newCall(request)
        // UNDISPATCHED starts the guard right away on this thread, so it is already waiting before
        // execute runs; when the scope is cancelled, its finally cancels the call and unblocks the
        // IO read.
        val guard = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                call.cancel()
            }
        }
        try {
            // use closes the response once read returns, so read has to consume the body inside
            // this block.
            withContext(Dispatchers.IO) { call.execute().use { read(it) } }
        } finally {
            // Stops the guard after a normal finish so coroutineScope can return; the call.cancel
            // in its finally then hits a call that has already completed.
            guard.cancel()
        }
    }

    /** 3xx 且带合法 Location 时返回重定向目标，否则 null。 */
    fun redirectTarget(response: Response, current: HttpUrl): HttpUrl? {
        if (response.code !in 300..399) return null
        val location = response.header("Location") ?: return null
        // Location may be relative; it is resolved against the current hop and refused if it is
        // not http(s) or drops HTTPS.
        return HlsRequestPolicy.resolve(current, location)
    }

    /** 读取不超过 4 MiB 的文本；超出返回 null。 */
    fun readBoundedText(input: InputStream, contentLength: Long): String? {
        // A declared length above the cap fails before any read; -1 (unknown) falls through to the
        // bounded read.
        if (contentLength > MAX_TEXT_BYTES) return null
        // Reads one byte past the cap, so a body of exactly 4 MiB passes, and a longer one is
        // caught without buffering more than cap plus one byte.
        val bytes = input.readNBytes((MAX_TEXT_BYTES + 1).toInt())
        if (bytes.size > MAX_TEXT_BYTES) return null
        return String(bytes, Charsets.UTF_8)
    }

    /** 溢出时抛异常的累加。 */
    fun checkedTotal(total: Long, bytes: Long): Long = Math.addExact(total, bytes)

    /**
     * [text] 是主播放列表时按 BANDWIDTH 选码率最高的媒体列表，
     * 是媒体列表时返回 [finalUrl] 本身；都不是时返回 null。
     */
    fun resolveMediaPlaylist(finalUrl: HttpUrl, text: String): HttpUrl? {
        // Lines are trimmed and blank lines dropped before any tag matching.
        val lines = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        if (lines.firstOrNull()?.startsWith("#EXTM3U") != true) return null
        // With no #EXT-X-STREAM-INF, the text counts as a media playlist only if it has at least
        // one #EXTINF.
        if (lines.none { it.startsWith("#EXT-X-STREAM-INF") }) {
            return finalUrl.takeIf { lines.any { it.startsWith("#EXTINF") } }
        }
        var best: String? = null
        var bestBandwidth = -1L
        lines.forEachIndexed { i, line ->
            if (!line.startsWith("#EXT-X-STREAM-INF")) return@forEachIndexed
            // The variant URI must be the next non-blank line and must not be a tag; otherwise the
            // variant is skipped.
            val uri = lines.getOrNull(i + 1)?.takeIf { !it.startsWith("#") } ?: return@forEachIndexed
            // Missing or unparsable BANDWIDTH counts as 0; because the comparison is strict, the
            // first of equal variants wins, e.g. 800000, 1200000, 1200000 picks the second.
            val bandwidth = attribute(line, "BANDWIDTH")?.toLongOrNull() ?: 0L
            if (bandwidth > bestBandwidth) {
                bestBandwidth = bandwidth
                best = uri
            }
        }
        return best?.let { HlsRequestPolicy.resolve(finalUrl, it) }
    }

    /** 媒体列表里各分片的 URI（按顺序）；不是媒体列表时抛异常。 */
    fun parseSegments(manifest: String): List<String> = parseEntries(manifest).map { it.uri }

    /** `#EXT-X-MAP:URI="…"`（fMP4 初始化段）；没有时为 null。 */
    fun parseMapUri(manifest: String): String? = manifest.lineSequence()
        .map { it.trim() }
        .firstOrNull { it.startsWith("#EXT-X-MAP:") }
        ?.let { attribute(it, "URI") }

    private fun parseEntries(manifest: String): List<Entry> {
        val lines = manifest.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        // Both checks throw IllegalArgumentException, which download does not catch, so a bad list
        // reaches its caller as that exception.
        require(lines.firstOrNull()?.startsWith("#EXTM3U") == true) { "不是 M3U8 播放列表" }
        require(lines.none { it.startsWith("#EXT-X-STREAM-INF") }) { "主播放列表不含分片" }
        // The sequence starts at 0 unless #EXT-X-MEDIA-SEQUENCE sets it, and goes up by one per
        // segment URI.
        var sequence = 0L
        // The key applies to every following segment until the next #EXT-X-KEY; METHOD=NONE or a
        // missing METHOD clears it.
        var key: KeySpec? = null
        var pendingSegment = false
        val entries = ArrayList<Entry>()
        for (line in lines) {
            when {
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") ->
                    sequence = line.substringAfter(':').trim().toLongOrNull() ?: 0L
                line.startsWith("#EXT-X-KEY:") -> key = when (val method = attribute(line, "METHOD")?.uppercase()) {
                    null, "NONE" -> null
                    "AES-128" -> KeySpec(
                        attribute(line, "URI") ?: throw IllegalArgumentException("HLS 密钥缺少 URI"),
                        attribute(line, "IV")?.let(::parseIv),
                    )
                    else -> throw IllegalArgumentException("不支持的 HLS 加密方式：$method")
                }
                // #EXTINF marks the next non-tag line as a segment URI; a URI line without a
                // preceding #EXTINF is ignored.
                line.startsWith("#EXTINF") -> pendingSegment = true
                line.startsWith("#") -> Unit
                pendingSegment -> {
                    entries += Entry(line, key, sequence++)
                    pendingSegment = false
                }
            }
        }
        return entries
    }

    /** 属性列表里 NAME=VALUE 或 NAME="VALUE" 的值。 */
    private fun attribute(line: String, name: String): String? =
        Regex("""(?:^|[:,])$name=("([^"]*)"|[^,]*)""").find(line)?.let { m ->
            m.groupValues[2].ifEmpty { m.groupValues[1] }.trim()
        }

    /** `0x…` 十六进制 IV，左侧补零到 16 字节。 */
    private fun parseIv(text: String): ByteArray {
        // Both prefix cases are stripped and short values padded on the left; e.g. 0x1 becomes 31
        // zeros then 1. More than 32 digits fails the require.
        val hex = text.removePrefix("0x").removePrefix("0X").padStart(32, '0')
        require(hex.length == 32) { "HLS IV 长度无效" }
        // Each pair of hex digits becomes one byte, most significant first.
        return ByteArray(16) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /** 没有 IV 属性时以媒体序号（大端 128 位）作 IV。 */
    private fun sequenceIv(sequence: Long): ByteArray =
        ByteArray(16) { i -> if (i < 8) 0 else (sequence ushr (8 * (15 - i))).toByte() }
}
