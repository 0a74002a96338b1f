/*
 * Turns an HTTPS HLS playlist into one MP4 byte stream for preview. prepare fetches the playlist,
 * following a master list to its media list, and rejects lists that are encrypted or use byte
 * ranges. It then picks one of two modes: fMP4 segments are passed through behind their init
 * segment, and MPEG-TS segments are repacked through TsSegmentParser and Fmp4Builder. The returned
 * instance is driven by streamTo, or by writePrologue and then writeRemaining with the index it
 * returned. In repack mode, mutable fields carry the video wrap, origin, shift and end, the audio
 * end and the fragment sequence number from one segment to the next, so segments must be written
 * in playlist order.
 */
package com.eldeza.app.data.preview

import androidx.compose.runtime.internal.StabilityInferred
import com.eldeza.app.data.download.HlsDownloader
import com.eldeza.app.data.download.HlsRequestPolicy
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.util.Log
import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * HLS 预览输出：把 HLS 流（MPEG-TS / fMP4）以 MP4 字节流输出。
 * 加密（`#EXT-X-KEY`）与 BYTERANGE 分片的列表不支持；TS 模式要求 H.264（音频为可重封装的 AAC）。
 *
 * 两种输出路径：
 *  - **passthrough**：播放列表为 fMP4（`#EXT-X-MAP`）——先写 init 段，再原样拼接各分片
 *  - **repack**：播放列表为 MPEG-TS——每个分片解析为 AU 后封装为 fragmented MP4
 *    （[Fmp4Builder]），先写一次 init，再逐分片写 moof/mdat
 *
 * [prepare] 在调用线程里同步（runBlocking）解析播放列表。fMP4 判定读到 `#EXT-X-MAP` 即停；
 * TS 判定最多预取并解析 [MAX_PROBE_SEGMENTS] 个分片，直到取得 SPS/PPS 与音频参数。
 */
internal class HlsFmp4Streamer private constructor(
    private val credentialOrigin: HttpUrl,
    private val headers: Map<String, String>,
    private val segments: List<HttpUrl>,
    /** 列表声明了 `#EXT-X-DISCONTINUITY` 的分片下标（相对整个列表，prefetched 位于其前缀） */
    private val discontinuity: Set<Int>,
    /** fMP4（passthrough 模式）的 init 段字节；null 即 repack 模式 */
    private val passthroughInit: ByteArray?,
    /** repack 模式：prepare 探测阶段已解析的前缀分片 */
    private val prefetched: List<TsSegmentParser.Result>,
    private val builder: Fmp4Builder?,
) {
    /**
     * Redirects are turned off so fetchSegmentBytes follows each hop itself and asks
     * HlsRequestPolicy.headersFor for the headers of every new target.
     */
    private val client: OkHttpClient = HttpClients.apiClient().newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * Starts at 1 and is consumed only when a fragment is actually written, so segments that yield
     * nothing leave no gap in the numbering.
     */
    private var sequenceNumber = 1
    // 跨分片时间线拼接：TS 时间戳为 33bit 会回卷，起点也不固定。每分片以自身首 AU 的 DTS
    // 为基准，跨分片漂移超过 2^32 时按 2^33 周期对齐；不连续分片或时间回退时平移保证单调。
    private var videoWrap = 0L
    /**
     * Raw first DTS of the previous video segment; -1 means no segment yet, which skips wrap
     * detection for the first one.
     */
    private var videoLastRaw = -1L
    /**
     * Wrap-adjusted first DTS of the first video segment; every later base is measured from it, so
     * the output starts at 0.
     */
    private var videoOrigin = -1L
    /**
     * Accumulated offset subtracted from later bases after a discontinuity or a backward jump, so
     * the emitted timeline only moves forward.
     */
    private var videoShift = 0L
    private var videoEnd = 0L        // 视频时间线已发出的末端（decode）
    /**
     * Used as the duration of each segment's last frame, which has no following DTS to measure
     * against.
     */
    private var lastVideoDuration = DEFAULT_FRAME_DURATION
    /**
     * Audio advances only by frame count (1024 per AAC frame) and is never re-based on
     * discontinuities, unlike video.
     */
    private var audioEnd = 0L

    /** 一次性流完：先写 init，再逐分片输出。调用方负责关 [out]。 */
    fun streamTo(out: OutputStream) {
        // The index returned by the prologue tells writeRemaining where to resume, so no
        // prefetched segment is fetched twice.
        val written = writePrologue(out)
        writeRemaining(out, written)
    }

    /**
     * 先写 init 段；repack 模式再写 prepare 阶段预取的前缀分片。
     * 返回 [writeRemaining] 应开始的分片下标（直通模式为 0）。
     */
    fun writePrologue(out: OutputStream): Int {
        // Passthrough mode never prefetches, so writeRemaining starts from segment 0.
        passthroughInit?.let {
            out.write(it)
            out.flush()
            return 0
        }
        // prepare always supplies either an init segment or a builder; with neither, returning
        // segments.size makes writeRemaining write nothing.
        val b = builder ?: return segments.size
        out.write(b.initSegment())
        out.flush()
        // Prefetched indices match playlist indices because probing starts at segment 0 and aborts
        // on the first failure.
        for ((i, result) in prefetched.withIndex()) {
            writeFragment(out, result, discontinuity.contains(i))
        }
        out.flush()
        return prefetched.size
    }

    /** 逐分片输出 [from] 起的剩余分片：直通模式取不到即截止，repack 模式跳过失败的分片。 */
    fun writeRemaining(out: OutputStream, from: Int) {
        passthroughInit?.let {
            for (i in from until segments.size) {
                // A failed fetch ends passthrough output at that point, and later segments are not
                // tried.
                val bytes = fetchBytes(segments[i]) ?: break
                out.write(bytes)
                out.flush()
            }
            return
        }
        val b = builder ?: return
        // After a failed segment, the next good one is treated as discontinuous, so videoBase
        // places it at videoEnd and the missing time collapses instead of leaving a gap.
        var skipped = false
        for (i in from until segments.size) {
            val parsed = fetchAndParse(i)
            if (parsed == null) {
                skipped = true
                continue
            }
            writeFragment(out, parsed, skipped || discontinuity.contains(i))
            skipped = false
        }
        out.flush()
    }

    /** 拉取并解析第 [index] 个分片；失败返回 null。 */
    private fun fetchAndParse(index: Int): TsSegmentParser.Result? {
        // Both fetch failure and parser exceptions yield null, and writeRemaining skips either one
        // the same way.
        val segBytes = fetchBytes(segments[index]) ?: return null
        return runCatching { TsSegmentParser(segBytes).parse() }
            .onFailure { Log.w(TAG, "分片解析失败 #$index: ${it.message}") }
            .getOrNull()
    }

    /**
     * Converts one parsed TS segment into a moof/mdat fragment. Example: DTS 0, 3003, 6006 give
     * durations 3003, 3003 and then lastVideoDuration (3000 at first), so the span is 6006 + 3000
     * = 9006, videoEnd grows by 9006 and lastVideoDuration becomes 3003.
     */
    private fun writeFragment(out: OutputStream, parsed: TsSegmentParser.Result, disc: Boolean) {
        val b = builder ?: return
        val videoSamples = ArrayList<Fmp4Builder.Sample>(parsed.videos.size)
        // A segment without video keeps vBase at the current video end.
        var vBase = videoEnd
        if (parsed.videos.isNotEmpty()) {
            val pts0 = parsed.videos.first().dts
            vBase = videoBase(pts0, disc)
            // 各采样以相邻 DTS 差作时长；末帧沿用上一分片记下的帧时长
            var span = 0L
            for ((idx, au) in parsed.videos.withIndex()) {
                // delta folds 33-bit wrap inside the segment, so a DTS that wrapped past 2^33
                // still yields a small positive offset.
                val dtsRel = delta(au.dts, pts0)
                val durRaw = if (idx + 1 < parsed.videos.size) {
                    delta(parsed.videos[idx + 1].dts, pts0) - dtsRel
                } else {
                    lastVideoDuration.toLong()
                }
                // Clamping to 1..90000 stops zero, negative or over-one-second DTS steps from
                // producing unusable durations; videoEnd then follows the clamped values, not the
                // raw DTS.
                val dur = durRaw.coerceIn(1L, MAX_FRAME_DURATION.toLong()).toInt()
                videoSamples += Fmp4Builder.Sample(
                    au.avccPayload,
                    dur,
                    if (au.keyframe) SAMPLE_FLAG_KEY else SAMPLE_FLAG_NON_KEY,
                    (delta(au.pts, pts0) - dtsRel).toInt(),
                )
                span = dtsRel + dur
            }
            videoEnd = vBase + span
            // 倒数第二帧的时长由 DTS 差算得（末帧为沿用值），留给下一分片的末帧使用
            if (videoSamples.size >= 2) {
                lastVideoDuration = videoSamples[videoSamples.size - 2].duration
            }
        }
        val audioSamples = ArrayList<Fmp4Builder.Sample>(parsed.audios.size)
        // Without an audio track, audio frames are dropped and audioEnd stays put because the list
        // is empty.
        if (b.hasAudio) {
            for (au in parsed.audios) {
                // AAC 每帧固定 1024 样本
                audioSamples += Fmp4Builder.Sample(au.rawAac, AAC_SAMPLES_PER_FRAME, SAMPLE_FLAG_KEY, 0)
            }
        }
        val aBase = audioEnd
        // Example: 43 AAC frames move audioEnd forward by 43 × 1024 = 44032.
        audioEnd += audioSamples.size.toLong() * AAC_SAMPLES_PER_FRAME
        // Nothing is written and no sequence number is used when the segment has neither video nor
        // audio.
        if (videoSamples.isEmpty() && audioSamples.isEmpty()) return
        out.write(b.fragment(sequenceNumber++, vBase, videoSamples, aBase, audioSamples))
        out.flush()
    }

    /** 拼接多分片视频时间线的基准：回绕修正 + 不连续/回退分片的平移。 */
    private fun videoBase(pts0: Long, disc: Boolean): Long {
        if (videoLastRaw >= 0) {
            // 与上一分片相差超过半个回绕周期视为一次 33bit 回绕，平移一个整周期
            if (pts0 < videoLastRaw - WRAP_HALF) videoWrap += WRAP_PERIOD
            else if (pts0 > videoLastRaw + WRAP_HALF) videoWrap -= WRAP_PERIOD
        }
        videoLastRaw = pts0
        val adjusted = pts0 + videoWrap
        if (videoOrigin < 0) videoOrigin = adjusted
        // Example: videoEnd 90000 and a discontinuous segment whose base comes out as 500000 raise
        // videoShift by 410000 and place the segment at 90000. Later segments that continue from
        // it are shifted by the same amount.
        var base = adjusted - videoOrigin - videoShift
        if (disc || base < videoEnd) {
            // 不连续或时间回退：平移时间线保持单调（已发内容不回溯改写）
            videoShift += base - videoEnd
            base = videoEnd
        }
        return base
    }

    /** 拉取单个分片字节（受限跟随重定向）。 */
    private fun fetchBytes(url: HttpUrl): ByteArray? =
        fetchSegmentBytes(client, url, credentialOrigin, headers)

    companion object {
        private const val TAG = "YunX-HlsFmp4"
        // Allows at most 5 redirects, which is 6 requests per segment.
        private const val MAX_REDIRECTS = 5
        // That is 536,870,912 bytes, checked only against the declared Content-Length.
        private const val MAX_SEGMENT_BYTES = 512L shl 20  // 单分片 512 MiB 上限

        /** 两个 33bit 时间戳之差，按回绕周期折回到 ±2^32 以内。 */
        private fun delta(value: Long, base: Long): Long {
            // Example: value 100 and base 2^33 − 100 give diff 200 − 2^33, which is below −2^32,
            // so 2^33 is added back to give 200.
            val diff = value - base
            return if (diff < -WRAP_HALF) diff + WRAP_PERIOD else if (diff > WRAP_HALF) diff - WRAP_PERIOD else diff
        }

        /** 解析播放列表并准备输出；不支持或失败时返回 null。 */
        fun prepare(startUrl: HttpUrl, headers: Map<String, String>): HlsFmp4Streamer? {
            // Plain HTTP is rejected before any request is made.
            if (!startUrl.isHttps) return null   // 仅支持 https
            // Blocks the calling thread until probing ends; any exception is logged and turned
            // into null.
            return runCatching { runBlocking { prepareBlocking(startUrl, headers) } }
                .onFailure { Log.e(TAG, "HLS 预览准备异常: ${it::class.simpleName} ${it.message}") }
                .getOrNull()
        }

        private suspend fun prepareBlocking(
            startUrl: HttpUrl,
            headers: Map<String, String>,
        ): HlsFmp4Streamer? {
            val root = HlsDownloader.fetchText(startUrl, startUrl, headers) ?: run {
                Log.w(TAG, "播放列表拉取失败: ${startUrl.host}")
                return null
            }
            // 主列表时解析出媒体播放列表地址；本身即媒体列表则直接使用
            val mediaUrl = HlsDownloader.resolveMediaPlaylist(root.finalUrl, root.text) ?: return null
            // When the resolved media URL equals the final root URL, the root text is reused
            // instead of being fetched again.
            val media = if (mediaUrl == root.finalUrl) root else HlsDownloader.fetchText(mediaUrl, startUrl, headers)
                ?: run {
                    Log.w(TAG, "媒体播放列表拉取失败")
                    return null
                }
            val playlist = media.text
            // A plain substring search over the whole playlist text.
            if (playlist.contains("#EXT-X-KEY")) {
                Log.w(TAG, "HLS 流已加密，暂不支持预览")
                return null
            }
            if (playlist.contains("#EXT-X-BYTERANGE")) {
                Log.w(TAG, "HLS BYTERANGE 分片暂不支持预览")
                return null
            }
            val baseUrl = media.finalUrl
            val rawSegments = runCatching { HlsDownloader.parseSegments(playlist) }
                .getOrNull()
                ?: return null
            if (rawSegments.isEmpty()) return null
            // return inside the inline map leaves prepareBlocking, so one unresolvable segment URI
            // aborts preparation.
            val segmentUrls = rawSegments.map { HlsRequestPolicy.resolve(baseUrl, it) ?: return null }
            val discIndexed = discontinuityIndices(playlist)

            val mapUri = HlsDownloader.parseMapUri(playlist)
            // An #EXT-X-MAP entry selects passthrough without probing any segment.
            if (mapUri != null) {
                val initUrl = HlsRequestPolicy.resolve(baseUrl, mapUri) ?: return null
                val init = fetchInitSegment(initUrl, startUrl, headers) ?: return null
                Log.i(TAG, "HLS 为 fMP4，直通输出 segments=${segmentUrls.size}")
                // startUrl is kept as the credential origin for every later segment request.
                return HlsFmp4Streamer(startUrl, headers, segmentUrls, discIndexed, init, emptyList(), null)
            }

            val client = HttpClients.apiClient().newBuilder()
                .followRedirects(false).followSslRedirects(false).build()
            val prefix = ArrayList<TsSegmentParser.Result>()
            var sps: ByteArray? = null
            var pps: ByteArray? = null
            var w = 0
            var h = 0
            var rate = 0
            var ch = 0
            // Probes at most 3 segments, or fewer when the list is shorter.
            val probeEnd = minOf(MAX_PROBE_SEGMENTS, segmentUrls.size)
            for (i in 0 until probeEnd) {
                // During probing, any fetch or parse failure aborts prepare, whereas
                // writeRemaining later just skips failed segments.
                val bytes = fetchSegmentBytes(client, segmentUrls[i], startUrl, headers)
                    ?: run {
                        Log.w(TAG, "预取分片失败 #$i")
                        return null
                    }
                val parsed = runCatching { TsSegmentParser(bytes).parse() }
                    .onFailure { Log.w(TAG, "预取分片解析失败 #$i: ${it.message}") }
                    .getOrNull() ?: return null
                prefix += parsed
                // The first SPS and PPS found are kept; later segments cannot replace them.
                if (sps == null) sps = parsed.sps
                if (pps == null) pps = parsed.pps
                if (w <= 0 && parsed.width > 0) {
                    w = parsed.width
                    h = parsed.height
                }
                if (rate <= 0 && parsed.sampleRate > 0) {
                    rate = parsed.sampleRate
                    ch = parsed.channels
                }
                // The early exit also needs an audio sample rate, so a stream without audio always
                // probes up to 3 segments.
                if (sps != null && pps != null && rate > 0) break  // 参数集（含音频）齐备，不多拉
            }
            // A missing audio rate is tolerated, but video parameters and dimensions are required.
            if (sps == null || pps == null || w <= 0 || h <= 0) {
                Log.w(TAG, "HLS 未取到 H.264 编码配置，无法预览")
                return null
            }
            // 无音轨或采样率不受支持时按无声输出
            val withAudio = rate > 0 && Fmp4Builder.sampleRateIndex(rate) >= 0
            if (!withAudio) Log.w(TAG, "HLS 音频不可重封装（采样率 $rate），按无声预览")
            val durationMs = playlistDurationMs(playlist)
            val b = Fmp4Builder(
                w, h, sps, pps,
                rate, ch, true, withAudio,
                durationMs,
            )
            Log.i(TAG, "HLS TS→fMP4 就绪 ${w}x$h ${rate}Hz segments=${segmentUrls.size} duration=${durationMs}ms")
            return HlsFmp4Streamer(startUrl, headers, segmentUrls, discIndexed, null, prefix, b)
        }

        /** 拉取 fMP4 init 段；不足 8 字节视为无效 */
        private fun fetchInitSegment(
            url: HttpUrl,
            credentialOrigin: HttpUrl,
            headers: Map<String, String>,
        ): ByteArray? {
            val client = HttpClients.apiClient().newBuilder()
                .followRedirects(false).followSslRedirects(false).build()
            val bytes = fetchSegmentBytes(client, url, credentialOrigin, headers) ?: return null
            // Fewer than 8 bytes cannot hold even one MP4 box header (size and type).
            return bytes.takeIf { it.size >= 8 }
        }

        /**
         * 受限跟随重定向拉取分片字节：相对 Location 经 [HlsRequestPolicy.resolve] 解析，
         * 请求头由 [HlsRequestPolicy.headersFor] 按目标地址决定；超过 [MAX_SEGMENT_BYTES] 的响应放弃。
         */
        private fun fetchSegmentBytes(
            client: OkHttpClient,
            startUrl: HttpUrl,
            credentialOrigin: HttpUrl,
            headers: Map<String, String>,
        ): ByteArray? {
            var url = startUrl
            // hop runs from 0 to 5, and a redirect received on hop 5 returns null.
            repeat(MAX_REDIRECTS + 1) { hop ->
                val request = Request.Builder().url(url)
                    .apply {
                        for ((name, value) in HlsRequestPolicy.headersFor(url, credentialOrigin, headers)) {
                            header(name, value)
                        }
                    }
                    .get().build()
                // A thrown execute becomes null and ends the fetch; use closes the response on
                // every path, including the early returns.
                val next = client.newCall(request).runCatching { execute() }.getOrNull()?.use { response ->
                    if (response.code in 300..399) {
                        val location = response.header("Location") ?: return null
                        val redirected = HlsRequestPolicy.resolve(url, location) ?: return null
                        if (hop >= MAX_REDIRECTS) return null
                        redirected
                    } else {
                        if (!response.isSuccessful) return null
                        val body = response.body ?: return null
                        // An unknown length (-1) passes this check, so only a declared size over
                        // the limit is refused.
                        if (body.contentLength() > MAX_SEGMENT_BYTES) return null
                        // Returns from the whole function with the body, or null if reading fails.
                        return runCatching { body.bytes() }.getOrNull()
                    }
                } ?: return null
                url = next
            }
            return null
        }

        /** 累加 #EXTINF 得播放时长（毫秒） */
        private fun playlistDurationMs(playlist: String): Long {
            var sec = 0.0
            playlist.lineSequence().forEach { line ->
                if (line.startsWith("#EXTINF:")) {
                    // Example: "#EXTINF:6.006,title" adds 6.006 s, which is 6006 ms; an unparsable
                    // value adds 0.
                    sec += line.removePrefix("#EXTINF:").substringBefore(',').trim().toDoubleOrNull() ?: 0.0
                }
            }
            return (sec * 1000).toLong()
        }

        /** 列表中声明了 #EXT-X-DISCONTINUITY 的分片下标（紧随其后的分片）。 */
        private fun discontinuityIndices(playlist: String): Set<Int> {
            // Example: lines "a.ts", "#EXT-X-DISCONTINUITY", "b.ts" give {1}. Several tags before
            // one URI still mark only that one index.
            val result = mutableSetOf<Int>()
            var pending = false
            var index = 0
            playlist.lineSequence().forEach { raw ->
                val line = raw.trim()
                // Blank lines are skipped so they are not counted as segment URIs.
                if (line.isEmpty()) return@forEach
                when {
                    line.startsWith("#EXT-X-DISCONTINUITY") -> pending = true
                    !line.startsWith("#") -> {
                        if (pending) result += index
                        pending = false
                        index++
                    }
                }
            }
            return result
        }

        // TS 模式探测编码参数时最多预取的分片数
        private const val MAX_PROBE_SEGMENTS = 3
        // 缺省帧时长（90kHz 时基下 30fps）
        private const val DEFAULT_FRAME_DURATION = 3000
        // AAC 每帧固定 1024 样本
        private const val AAC_SAMPLES_PER_FRAME = 1024
        // 单帧时长上限（90kHz 时基下 1s）
        private const val MAX_FRAME_DURATION = 90_000
        private const val WRAP_PERIOD = 1L shl 33   // 33bit PTS/DTS 回绕周期
        private const val WRAP_HALF = 1L shl 32     // 判回绕的漂移阈值（半周期）
        private const val SAMPLE_FLAG_KEY = 0x02000000     // depends_on=2，同步样本
        private const val SAMPLE_FLAG_NON_KEY = 0x01010000 // depends_on=1，非同步样本
    }
}
