/*
 * Turns an HLS playlist into one fragmented MP4 byte stream written to an OutputStream. prepare
 * fetches the playlists and rejects encrypted, byte-range and non-HTTPS streams. It then either
 * downloads the EXT-X-MAP init segment for raw passthrough, or probes up to three TS segments for
 * H.264 SPS/PPS, frame size and audio settings to build an Fmp4Builder. writePrologue must run
 * before writeRemaining, and the index it returns is where writeRemaining starts; streamTo chains
 * the two. Video timeline fields (wrap count, origin, shift, end) and the audio sample count carry
 * over between segments, so each fragment's decode time continues from the previous one.
 */
package com.eldeza.app.data.preview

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
 * HLS 预览流：`#EXT-X-MAP` 的 fMP4 流按原样直通输出，
 * MPEG-TS 流则逐段解析并重封装为 fMP4 输出。
 */
class HlsFmp4Streamer private constructor(
    private val credentialOrigin: HttpUrl,
    private val headers: Map<String, String>,
    private val segments: List<HttpUrl>,
    private val discontinuity: Set<Int>,
    private val passthroughInit: ByteArray?,
    private val prefetched: List<TsSegmentParser.Result>,
    private val builder: Fmp4Builder?,
) {
    /**
     * Automatic redirects are off so that fetchWithRedirects follows each hop itself and
     * recomputes request headers for every new URL.
     */
    private val client = HttpClients.apiClient().newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Fragment sequence numbers start at 1 and advance only when a fragment is actually written.
     */
    private var sequenceNumber = 1

    // --- 视频时间轴状态（整条分片流一份） ---
    private var videoWrap = 0L
    /**
     * The value -1 means no DTS has been seen yet, so the first call skips wrap detection.
     */
    private var videoLastRaw = -1L
    /**
     * The unwrapped DTS of the first video frame; every later timestamp is measured from it.
     */
    private var videoOrigin = -1L
    /**
     * A running offset subtracted after unwrapping, grown at each discontinuity so the timeline
     * stays contiguous.
     */
    private var videoShift = 0L
    /**
     * The decode time where the next video fragment must begin, in the stream's 90 kHz ticks.
     */
    private var videoEnd = 0L
    /**
     * The duration used for a segment's last frame, which has no following DTS to measure against.
     */
    private var lastVideoDuration = DEFAULT_FRAME_DURATION

    // --- 音频时间轴状态：按已输出的样本数累计。 ---
    private var audioEnd = 0L

    /** 依次写出 init 段与全部分片。 */
    fun streamTo(out: OutputStream) {
        writeRemaining(out, writePrologue(out))
    }

    /**
     * 写出 init 段：直通模式直接写原始 init；TS 模式写合成的 init 并输出预取的分片。
     * 返回下一个待写分片的索引（无可用封装器时返回分片总数）。
     */
    fun writePrologue(out: OutputStream): Int {
        val init = passthroughInit
        if (init != null) {
            out.write(init)
            out.flush()
            // Passthrough prefetches nothing, so every segment is left for writeRemaining from
            // index 0.
            return 0
        }
        // Without init bytes or a builder this returns segments.size, which makes writeRemaining
        // write nothing.
        val b = builder ?: return segments.size
        out.write(b.initSegment())
        out.flush()
        for (i in prefetched.indices) {
            // Probing started at segment 0 and aborted on any failure, so prefetched[i] is segment
            // i and its discontinuity flag lines up.
            writeSegment(out, prefetched[i], discontinuity.contains(i))
        }
        out.flush()
        return prefetched.size
    }

    /** 拉取并写出从 [fromIndex] 起的各分片；直通模式下某段拉取失败即停止，TS 模式下跳过该段。 */
    fun writeRemaining(out: OutputStream, fromIndex: Int) {
        if (passthroughInit != null) {
            for (i in fromIndex until segments.size) {
                // Passthrough bytes are written unmodified, so the loop stops at the first failed
                // fetch instead of leaving a hole.
                fetchSegment(segments[i])?.let { out.write(it); out.flush() } ?: break
            }
            return
        }
        val b = builder ?: return
        var skipped = false
        for (i in fromIndex until segments.size) {
            // In TS mode a failed segment is skipped, and the next segment is spliced onto the
            // previous end by normalizeVideoTimestamp.
            val result = parseSegmentAt(i)
            if (result == null) {
                skipped = true
                continue
            }
            // A skipped predecessor is treated as a discontinuity, so normalizeVideoTimestamp
            // snaps this segment onto videoEnd.
            writeSegment(out, result, skipped || discontinuity.contains(i))
            skipped = false
        }
        out.flush()
    }

    /** 拉取并解析第 [i] 段；失败/解析异常返回 null（调用方跳过）。 */
    private fun parseSegmentAt(i: Int): TsSegmentParser.Result? {
        val bytes = fetchSegment(segments[i]) ?: return null
        return try {
            // Any Throwable from parsing, not only exceptions, turns into a skipped segment.
            TsSegmentParser(bytes).parse()
        } catch (e: Throwable) {
            Log.w(TAG, "分片解析失败 #$i: ${e.message}")
            null
        }
    }

    /**
     * Converts one parsed TS segment into a single fragment. Video times are offsets from the
     * segment's first DTS, and each frame's duration is the gap to the next DTS, clamped to
     * 1..90000. For DTS 1000, 4000 and 7000 the offsets are 0, 3000 and 6000, the durations are
     * 3000 and 3000, and the last frame uses lastVideoDuration.
     */
    private fun writeSegment(out: OutputStream, r: TsSegmentParser.Result, discontinuity: Boolean) {
        val built = builder ?: return
        val videoSamples = ArrayList<Fmp4Builder.Sample>(r.videos.size)
        var vEnd = videoEnd
        if (r.videos.isNotEmpty()) {
            // The first frame's timestamp, mapped onto the continuous timeline, becomes the
            // fragment's video base decode time.
            val base = normalizeVideoTimestamp(r.videos.first().dts, discontinuity)
            vEnd = base
            var consumed = 0L
            for (i in r.videos.indices) {
                val au = r.videos[i]
                val atdts = wrapDelta(au.dts, r.videos.first().dts)
                val dur = if (i + 1 < r.videos.size) {
                    wrapDelta(r.videos[i + 1].dts, r.videos.first().dts) - atdts
                } else {
                    lastVideoDuration.toLong()
                }.coerceIn(1L, MAX_FRAME_DURATION.toLong()).toInt()
                videoSamples.add(
                    Fmp4Builder.Sample(
                        payload = au.avccPayload,
                        duration = dur,
                        flags = if (au.keyframe) SAMPLE_FLAG_KEY else SAMPLE_FLAG_NON_KEY,
                        cto = (wrapDelta(au.pts, r.videos.first().dts) - atdts).toInt(),
                    ),
                )
                // Because durations are clamped, consumed can differ from the raw DTS span;
                // videoEnd follows the written durations so fragments never overlap.
                consumed = atdts + dur
            }
            videoEnd = base + consumed
            // The second-to-last duration is a measured gap, whereas the last one is itself the
            // fallback.
            if (videoSamples.size >= 2) {
                lastVideoDuration = videoSamples[videoSamples.size - 2].duration
            }
        }
        val audioSamples = ArrayList<Fmp4Builder.Sample>(r.audios.size)
        // When the builder has no audio track, the segment's AAC frames are dropped and audioEnd
        // does not move.
        if (built.hasAudio) {
            for (au in r.audios) {
                audioSamples.add(
                    Fmp4Builder.Sample(
                        payload = au.rawAac,
                        duration = AAC_SAMPLES_PER_FRAME,
                        flags = SAMPLE_FLAG_KEY,
                        cto = 0,
                    ),
                )
            }
        }
        val audioBase = audioEnd
        // Audio time counts samples, 1024 per AAC frame, so a segment with 43 frames advances
        // audioEnd by 44032.
        audioEnd += audioSamples.size * AAC_SAMPLES_PER_FRAME.toLong()
        // An empty segment writes nothing and uses no sequence number.
        if (videoSamples.isEmpty() && audioSamples.isEmpty()) return
        // With no video frames, vEnd is still the previous videoEnd, so the video base time stays
        // put.
        out.write(built.fragment(sequenceNumber++, vEnd, videoSamples, audioBase, audioSamples))
        out.flush()
    }

    /**
     * Unwraps the 33-bit DTS and rebases it onto the continuous timeline. If the previous raw
     * value was 8589930000 and the new one is 5000, the drop exceeds half a period, so videoWrap
     * gains 2^33 and the unwrapped value becomes 8589939592.
     */
    private fun normalizeVideoTimestamp(raw: Long, discontinuity: Boolean): Long {
        if (videoLastRaw >= 0) {
            // 相邻原始 DTS 跳变超过半个 33-bit 周期即视为绕回。
            if (raw < videoLastRaw - WRAP_HALF) videoWrap += WRAP_PERIOD
            else if (raw > videoLastRaw + WRAP_HALF) videoWrap -= WRAP_PERIOD
        }
        videoLastRaw = raw
        val unwrapped = raw + videoWrap
        if (videoOrigin < 0) videoOrigin = unwrapped
        var ts = unwrapped - videoOrigin - videoShift
        // 遇到 DISCONTINUITY 或时间回退时，把时间轴接到上一分片的结尾。
        if (discontinuity || ts < videoEnd) {
            videoShift += ts - videoEnd
            ts = videoEnd
        }
        return ts
    }

    /**
     * credentialOrigin, the start URL, is passed as the referer used by
     * HlsRequestPolicy.headersFor.
     */
    private fun fetchSegment(url: HttpUrl): ByteArray? =
        fetchWithRedirects(client, url, credentialOrigin, headers)

    companion object {
        private const val TAG = "YunX-HlsFmp4"
        private const val MAX_REDIRECTS = 5
        // This limit is checked only against a declared Content-Length; an unknown length of -1
        // passes.
        private const val MAX_SEGMENT_BYTES = 512L * 1024 * 1024
        /** 预探测最多读取的分片数（直到同时拿到 H.264 配置与音频配置）。 */
        private const val MAX_PROBE_SEGMENTS = 3
        private const val AAC_SAMPLES_PER_FRAME = 1024
        /** 最后一帧无下一帧时的兜底时长，约 33ms@90k，避免样本时长为 0。 */
        private const val DEFAULT_FRAME_DURATION = 3000
        // One second at 90 kHz, the upper clamp for any single frame duration.
        private const val MAX_FRAME_DURATION = 90000

        /** MPEG-TS PTS/DTS 绕回周期：2^33 个 90kHz tick。 */
        private const val WRAP_PERIOD = 1L shl 33

        /** 绕回方向判定阈值：相邻时间戳跳变 > 半周期即视为绕回。 */
        private const val WRAP_HALF = WRAP_PERIOD / 2

        private const val SAMPLE_FLAG_KEY = 0x0200_0000 // sample_depends_on=2 且非 non-sync。
        private const val SAMPLE_FLAG_NON_KEY = 0x0101_0000 // sample_depends_on=1 且 is_non_sync=1。

        /**
         * 尝试为 [startUrl] 的 HLS 流准备预览流。
         * 非 HTTPS、加密流（`#EXT-X-KEY`）、BYTERANGE、无编码配置等无法处理时返回 null；
         * 准备过程中的异常记录日志后同样返回 null。
         *
         * 对外为非 suspend，内部 runBlocking。
         */
        fun prepare(startUrl: HttpUrl, headers: Map<String, String>): HlsFmp4Streamer? {
            // 仅支持 HTTPS。
            if (!startUrl.isHttps) return null
            // Any exception, including one raised inside runBlocking, is logged and turned into
            // null.
            return runCatching {
                runBlocking { prepareBlocking(startUrl, headers) }
            }.onFailure { e ->
                Log.e(TAG, "HLS 预览准备异常: ${e::class.simpleName} ${e.message}")
            }.getOrNull()
        }

        private suspend fun prepareBlocking(
            startUrl: HttpUrl,
            headers: Map<String, String>,
        ): HlsFmp4Streamer? {
            val root = HlsDownloader.fetchText(startUrl, startUrl, headers) ?: run {
                Log.w(TAG, "播放列表拉取失败: ${startUrl.host}")
                return null
            }
            // When the resolved media playlist URL equals the fetched URL, the root text already
            // is the media playlist and is reused without a second request.
            val mediaUrl = HlsDownloader.resolveMediaPlaylist(root.finalUrl, root.text) ?: return null
            val media = if (mediaUrl == root.finalUrl) {
                root
            } else {
                HlsDownloader.fetchText(mediaUrl, startUrl, headers) ?: run {
                    Log.w(TAG, "媒体播放列表拉取失败")
                    return null
                }
            }
            val manifest = media.text
            // A plain substring test, so the tag anywhere in the text rejects the stream.
            if (manifest.contains("#EXT-X-KEY")) {
                Log.w(TAG, "HLS 流已加密，暂不支持预览")
                return null
            }
            if (manifest.contains("#EXT-X-BYTERANGE")) {
                Log.w(TAG, "HLS BYTERANGE 分片暂不支持预览")
                return null
            }
            val baseUrl = media.finalUrl
            // A parse exception, an empty list, or any single segment URL that fails to resolve
            // makes the whole prepare return null.
            val segments = runCatching { HlsDownloader.parseSegments(manifest) }.getOrNull()
                ?.map { HlsRequestPolicy.resolve(baseUrl, it) ?: return null }
                ?.takeIf { it.isNotEmpty() } ?: return null

            val discontinuity = parseDiscontinuities(manifest)

            // fMP4 直通：init 段直出（单次下载），分片直通不重封装。
            HlsDownloader.parseMapUri(manifest)?.let { mapUri ->
                val mapUrl = HlsRequestPolicy.resolve(baseUrl, mapUri) ?: return null
                // The init segment must fetch successfully and be at least 8 bytes long, or
                // prepare gives up.
                val init = fetchInitSegment(mapUrl, startUrl, headers) ?: return null
                Log.i(TAG, "HLS 为 fMP4，直通输出 segments=${segments.size}")
                return HlsFmp4Streamer(startUrl, headers, segments, discontinuity, init, emptyList(), null)
            }

            // TS → fMP4：从开头至多 MAX_PROBE_SEGMENTS 段中收集 H.264 与音频配置；
            // 预取并解析过的分片随后由 writePrologue 直接输出，不必重拉。
            val client = HttpClients.apiClient().newBuilder()
                .followRedirects(false).followSslRedirects(false).build()
            val prefetched = ArrayList<TsSegmentParser.Result>()
            var sps: ByteArray? = null
            var pps: ByteArray? = null
            var width = 0
            var height = 0
            var audioRate = 0
            var audioChannels = 0
            val probeCount = minOf(MAX_PROBE_SEGMENTS, segments.size)
            for (i in 0 until probeCount) {
                // A failed fetch or parse during probing aborts preparation rather than skipping,
                // which keeps prefetched aligned with the segment indices.
                val bytes = fetchWithRedirects(client, segments[i], startUrl, headers) ?: run {
                    Log.w(TAG, "预取分片失败 #$i"); return null
                }
                val r = try {
                    TsSegmentParser(bytes).parse()
                } catch (e: Throwable) {
                    Log.w(TAG, "预取分片解析失败 #$i: ${e.message}"); return null
                }
                prefetched.add(r)
                if (sps == null) sps = r.sps
                if (pps == null) pps = r.pps
                // Width and height are taken together from the first segment that reports a
                // positive width.
                if (width <= 0 && r.width > 0) { width = r.width; height = r.height }
                if (audioRate <= 0 && r.sampleRate > 0) { audioRate = r.sampleRate; audioChannels = r.channels }
                // The loop stops early only once audio is found too, so a silent stream always
                // reads all probe segments.
                if (sps != null && pps != null && audioRate > 0) break
            }
            // 缺少视频编码配置时无法封装；音频不可用时按无声预览。
            val s = sps
            val p = pps
            if (s == null || p == null || width <= 0 || height <= 0) {
                Log.w(TAG, "HLS 未取到 H.264 编码配置，无法预览")
                return null
            }
            // A sample rate that Fmp4Builder cannot index yields a negative value, and the preview
            // is then built without audio.
            val audioAvailable = audioRate > 0 && Fmp4Builder.sampleRateIndex(audioRate) >= 0
            if (!audioAvailable) Log.w(TAG, "HLS 音频不可重封装（采样率 $audioRate），按无声预览")
            val durationMs = parseDurationMs(manifest)
            val builder = Fmp4Builder(width, height, s, p, audioRate, audioChannels, true, audioAvailable, durationMs)
            Log.i(TAG, "HLS TS→fMP4 就绪 ${width}x$height ${audioRate}Hz segments=${segments.size} duration=${durationMs}ms")
            return HlsFmp4Streamer(startUrl, headers, segments, discontinuity, null, prefetched, builder)
        }

        /** 拉取 init 段；不足 8 字节视为无效。 */
        private fun fetchInitSegment(
            url: HttpUrl,
            referer: HttpUrl,
            headers: Map<String, String>,
        ): ByteArray? {
            val client = HttpClients.apiClient().newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .build()
            // Fetch results shorter than 8 bytes are rejected as an init segment.
            return fetchWithRedirects(client, url, referer, headers)?.takeIf { it.size >= 8 }
        }

        /** 手动跟随重定向（至多 MAX_REDIRECTS 次）拉取字节；失败返回 null。 */
        private fun fetchWithRedirects(
            client: OkHttpClient,
            url: HttpUrl,
            referer: HttpUrl,
            headers: Map<String, String>,
        ): ByteArray? {
            // Makes up to MAX_REDIRECTS + 1 requests, rebuilding the headers for the current URL
            // each time. A 3xx resolves Location against the current URL and loops; a 3xx on the
            // sixth request returns null. Any call exception, non-success status, missing body or
            // oversized body returns null.
            var cur = url
            repeat(MAX_REDIRECTS + 1) { hop ->
                val b = Request.Builder().url(cur)
                for ((k, v) in HlsRequestPolicy.headersFor(cur, referer, headers)) b.header(k, v)
                val resp = try {
                    client.newCall(b.get().build()).execute()
                } catch (_: Throwable) {
                    return null
                }
                resp.use { r ->
                    if (r.code in 300..399) {
                        val loc = r.header("Location") ?: return null
                        cur = HlsRequestPolicy.resolve(cur, loc) ?: return null
                        // The check comes after resolving, so hops 0 to 4 may redirect and at most
                        // five redirects are followed.
                        if (hop >= MAX_REDIRECTS) return null
                        return@repeat
                    }
                    if (!r.isSuccessful) return null
                    val body = r.body ?: return null
                    if (body.contentLength() > MAX_SEGMENT_BYTES) return null
                    // A failure while reading the body yields null instead of propagating.
                    return runCatching { body.bytes() }.getOrNull()
                }
            }
            // Every path on the final pass returns inside the loop, so this line only completes
            // the function.
            return null
        }

        /** 累加 `#EXTINF` 时长，返回总毫秒数。 */
        private fun parseDurationMs(text: String): Long {
            // Sums the seconds before the comma on each EXTINF line; unparsable values add 0. For
            // example, 10.0 and 4.5 give 14.5 s, returned as 14500 ms.
            var sec = 0.0
            for (line in text.lineSequence()) {
                if (!line.startsWith("#EXTINF:")) continue
                sec += line.removePrefix("#EXTINF:").substringBefore(',').trim().toDoubleOrNull() ?: 0.0
            }
            return (sec * 1000).toLong()
        }

        /** 返回紧跟在 `#EXT-X-DISCONTINUITY` 之后的分片索引集合。 */
        private fun parseDiscontinuities(text: String): Set<Int> {
            // Counts each non-blank line not starting with # as one segment, and marks the segment
            // that follows a discontinuity tag. For the lines seg0, the tag, seg1 and seg2, the
            // result is {1}; several tags before one URI mark it only once.
            val out = LinkedHashSet<Int>()
            var pending = false
            var index = 0
            for (raw in text.lineSequence()) {
                val line = raw.trim()
                if (line.isEmpty()) continue
                if (line.startsWith("#EXT-X-DISCONTINUITY")) {
                    pending = true
                    continue
                }
                if (line.startsWith("#")) continue
                if (pending) out.add(index)
                pending = false
                index++
            }
            return out
        }

        /** 把同一 33-bit 环内的 [raw] 解卷到相对 [reference] 的带符号时间戳。 */
        private fun wrapDelta(raw: Long, reference: Long): Long {
            // Takes the shorter way around the 2^33 ring: with reference 2^33 - 200 and raw 100, d
            // is about -2^33, so 2^33 is added back and the result is 300.
            val d = raw - reference
            return when {
                d < -WRAP_HALF -> d + WRAP_PERIOD
                d > WRAP_HALF -> d - WRAP_PERIOD
                else -> d
            }
        }
    }
}
