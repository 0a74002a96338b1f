/*
 * Merges a separately downloaded video track and audio track into one MP4, or rewrites a single
 * input through mp4parser; it changes only the container and never re-encodes samples. On the
 * merge path, TrackData.parse scans each fragmented input's top-level boxes and reads codec
 * settings and defaults from moov. It then gathers per-sample offsets, sizes, durations,
 * composition offsets and key frames from every moof. Mp4Writer groups the samples into roughly
 * one-second chunks, interleaves them by start time and builds a moov whose chunk offsets point
 * into a trailing mdat. It then copies sample bytes straight from each input's open file channel.
 * Both public entry points report failure as false instead of throwing.
 */
package com.eldeza.app.data.download

import androidx.compose.runtime.internal.StabilityInferred
import com.eldeza.app.util.Log
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import org.mp4parser.Container
import org.mp4parser.muxer.FileRandomAccessSourceImpl
import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.container.mp4.MovieCreator

/**
 * DASH 音视频轨合并 / 重封装的纯本地实现，只改封装、**不重编码**。
 *
 *  - [mux]：把分开下好的视频轨 + 音频轨写成 moov 前置的单 MP4。
 *  - [remuxToMp4]：借 mp4parser 把输入重封成带 moov 的独立 `.mp4`。
 */
object DashMuxer {
    private const val TAG = "YunX-Dash"

    /**
     * 合并视频轨 + 音频轨到单文件。成功写出 [out] 返回 true。
     * 任一输入缺失/为空、Track 解析失败、写出失败都返回 false，**绝不抛出**。
     */
    fun mux(video: File, audio: File, out: File, onProgress: (Float) -> Unit = {}): Boolean = runCatching {
        // Zero-length files are rejected before any parsing; the early return makes the
        // runCatching block yield false, which getOrElse passes through unchanged.
        if (!video.isFile || video.length() == 0L || !audio.isFile || audio.length() == 0L) {
            Log.w(TAG, "合轨输入缺失或为空 video=${video.absolutePath} audio=${audio.absolutePath}")
            return@runCatching false
        }
        onProgress(0f)
        // 按 box 定位 + 按采样复制字节的手写合并器：只搬字节不解码。
        val videoTrack = TrackData.parse(video, "vide")
        // The video channel is already open at this point, so it is closed before the audio parse
        // failure is rethrown to the outer runCatching.
        val audioTrack = try { TrackData.parse(audio, "soun") } catch (e: Exception) { videoTrack?.close(); throw e }
        if (videoTrack == null || audioTrack == null) {
            Log.w(TAG, "合轨失败：两路必须都是可分片解析的 MP4（视频轨/音轨缺失）")
            videoTrack?.close()
            audioTrack?.close()
            return@runCatching false
        }
        // The durations list is filled in step with offsets and sizes in readTrun, so its size is
        // the number of samples that will be copied.
        val videoSamples = videoTrack.durations.size.toLong()
        val audioSamples = audioTrack.durations.size.toLong()
        if (videoSamples <= 0 || audioSamples <= 0) {
            Log.w(TAG, "合轨失败：样本为空 video=$videoSamples audio=$audioSamples")
            videoTrack.close(); audioTrack.close(); return@runCatching false
        }
        onProgress(0.3f)
        // Mp4Writer reads sample bytes from both channels while it writes, so the tracks stay open
        // until write returns; the finally block closes them whether it succeeds or throws.
        try {
            Mp4Writer.write(listOf(videoTrack, audioTrack), out)
        } finally {
            videoTrack.close(); audioTrack.close()
        }
        onProgress(1f)
        Log.d(TAG, "合轨完成 video=${video.length()} audio=${audio.length()} out=${out.length()} samples=$videoSamples+$audioSamples")
        true
    }.getOrElse { e ->
        Log.w(TAG, "合轨异常 video=${video.name} audio=${audio.name}: ${e.message}")
        // Any exception from parsing or writing ends here and is logged by message only.
        false
    }

    /** 把输入重封成带 moov 的独立 mp4。失败返回 false。 */
    fun remuxToMp4(input: File, out: File): Boolean = runCatching {
        if (!input.isFile || input.length() == 0L) { Log.w(TAG, "重封装输入缺失或为空: ${input.absolutePath}"); return@runCatching false }
        // The random-access source is passed to MovieCreator together with the stream channel and
        // is closed only in the finally block, after writeContainer has run.
        val raf = FileRandomAccessSourceImpl(RandomAccessFile(input, "r"))
        try {
        // The FileInputStream is closed as soon as MovieCreator.build returns; only the
        // random-access source outlives it.
        val source = FileInputStream(input).use { MovieCreator.build(it.channel, raf, input.absolutePath) }
        // This early return still runs the finally block, so the source is closed.
        if (source.tracks.isEmpty()) { Log.w(TAG, "重封装失败：${input.name} 没有可用轨道"); return@runCatching false }
        val movie = Movie()
        // Copying the source movie matrix keeps the same display transform in the rebuilt file.
        movie.matrix = source.matrix
        source.tracks.forEach { movie.addTrack(it) }
        // DefaultMp4Builder only builds the container in memory; nothing reaches disk until
        // writeContainer.
        val container = DefaultMp4Builder().build(movie)
        // 逐块写出到文件通道。
        writeContainer(container, out).also { ok ->
            if (ok) Log.d(TAG, "重封装完成 in=${input.length()} out=${out.length()}")
        }
        } finally {
            raf.close()
        }
    }.getOrElse { e -> Log.w(TAG, "重封装异常 in=${input.name}: ${e.message}"); false }

    /**
     * 把 [Container] 流式写进 [out]。成功返回 true；失败删掉残缺的目标文件。
     */
    private fun writeContainer(container: Container, out: File): Boolean {
        // Success needs both a completed write and a non-empty regular file; a zero-length result
        // counts as failure.
        val ok = runCatching {
            java.io.FileOutputStream(out).use { fos ->
                container.writeContainer(fos.channel)
            }
            out.isFile && out.length() > 0
        }.getOrElse { e ->
            Log.w(TAG, "写出 ${out.name} 失败: ${e.message}")
            false
        }
        // Deletion is wrapped in its own runCatching, so a failed delete still leaves the result
        // false.
        if (!ok) runCatching { out.delete() }
        return ok
    }

    // -------- 底层：逐 box 解析 --------

    private class BoxRef(val type: String, val start: Int, val body: Int, val end: Int)

    /** 顶层 box 级别的头遍历：对每个 box 回调 (type, offset, size, headerLen)。 */
    private inline fun forEachTopBox(channel: FileChannel, length: Long, callback: (type: String, offset: Long, size: Long, headerLen: Int) -> Unit) {
        /**
         * 16 bytes hold the 8-byte header plus a possible 64-bit largesize; positional reads leave
         * the channel position unchanged.
         */
        val hdr = ByteBuffer.allocate(16)
        var off = 0L
        /**
         * The walk stops when fewer than 8 bytes remain, so a truncated trailing header is never
         * read.
         */
        while (off + 8 <= length) {
            hdr.clear()
            channel.read(hdr, off)
            // The 32-bit size is read unsigned, e.g. bytes ff ff ff f0 give 4294967280 rather than
            // a negative number.
            var size = hdr.getInt(0).toLong() and 0xFFFFFFFFL
            val type = String(hdr.array(), 4, 4, Charsets.US_ASCII)
            var headerLen = 8
            when (size) {
                1L -> { size = hdr.getLong(8); headerLen = 16 } // 64 位大小
                0L -> size = length - off // 延伸到文件尾
            }
            // Size 0 was already replaced by the bytes left, so only a largesize of 0 or with its
            // top bit set gets here; stopping avoids looping on the same offset.
            if (size <= 0) break
            callback(type, off, size, headerLen)
            off += size
        }
    }

    /** 在 [start,end) 范围内逐个读顶层 box 头（大小/类型/体区间），末尾 box 可能超出 [end]。 */
    private inline fun forEachBox(bytes: ByteArray, start: Int, end: Int, action: (BoxRef) -> Unit) {
        var p = start
        while (p + 8 <= end) {
            // Sizes are Int here because the range already sits in a ByteArray; a largesize is
            // truncated to Int.
            var size: Int = i32(bytes, p)
            val type = String(bytes, p + 4, 4, Charsets.US_ASCII)
            var headerSize = 8
            when (size) {
                0 -> size = end - p
                1 -> {
                    size = i64(bytes, p + 8).toInt()
                    headerSize = 16
                }
            }
            // A non-positive size ends the walk so that a malformed child cannot stall the loop.
            if (size <= 0) return
            // body points just past the 8- or 16-byte header, where a full box keeps its version
            // byte; callers read fields at fixed offsets from it.
            action(BoxRef(type, p, p + headerSize, p + size))
            p += size
        }
    }

    /** 在 [start,end) 内找指定 [type] 的顶层 box，有多个时取最后一个。 */
    private fun findBox(bytes: ByteArray, start: Int, end: Int, type: String): BoxRef? {
        var hit: BoxRef? = null
        // Each match overwrites hit, so in a moov with two trak boxes the second one is returned.
        forEachBox(bytes, start, end) { if (it.type == type) hit = it }
        return hit
    }

    /** MP4 语言码：3 个 5 bit 字母打包（每字母 'a'(0x61)-0x60）。 */
    private fun languageOf(b: ByteArray, p: Int): String {
        // Example: bytes 0x55 0xC4 give v = 0x55C4, whose 5-bit fields 0x15, 0x0E and 0x04 plus
        // 0x60 spell u, n, d.
        val v = (u8(b, p) shl 8) or u8(b, p + 1)
        val a = ((v shr 10) and 0x1F) + 0x60
        val c = ((v shr 5) and 0x1F) + 0x60
        val d = (v and 0x1F) + 0x60
        return String(charArrayOf(a.toChar(), c.toChar(), d.toChar()))
    }

    // -------- 底层：极简 MP4 输出器（只生成 +faststart 合轨所需的最小结构）--------

    /**
     * 自研 MP4 写出器：把各轨采样按块交错写成单 MP4（moov 前置 + mdat）。
     *
     * 所有块按起始时间排序后依次写进 mdat，偏移随之递增；每轨 stco/co64 第 N 项对应
     * 本轨第 N 个块。
     */
    private object Mp4Writer {
        /**
         * Durations written to mvhd, tkhd and elst are in milliseconds at this timescale; mdhd and
         * the sample tables keep each track's own timescale.
         */
        private const val MOVIE_TIMESCALE = 1000

        /**
         * track indexes the tracks list, startSample is a zero-based sample index, bytes is the
         * sum of the chunk's sample sizes, and seconds is its start decode time, used only for
         * ordering.
         */
        private class Chunk(val track: Int, val startSample: Int, val count: Int, val bytes: Long, val seconds: Double) {
            var offset: Long = 0     // 绝对写出偏移；moov 布局后赋值
        }

        /**
         * A track's list position is its index here; it becomes track ID ti+1 in the output and
         * breaks ties between chunks that start together.
         */
        fun write(tracks: List<TrackData>, out: File) {
            // 1) 按采样表分块：约 1 秒一块。
            val chunks = ArrayList<Chunk>()
            tracks.forEachIndexed { ti, t ->
                val total = t.durations.size
                // Chunk length comes from the average sample duration. Timescale 90000 with
                // 3000-tick frames gives 30 samples per chunk, and 48000 with 1024-tick frames
                // gives 46, so each chunk spans about one second.
                val avgTicks = (t.totalDuration() / maxOf(total, 1)).coerceAtLeast(1L)
                val perChunk = (t.timescale / avgTicks).coerceAtLeast(1L).toInt()
                // dts adds up decode time in track ticks, so each chunk records where it starts.
                var si = 0; var dts = 0L
                while (si < total) {
                    // The last chunk takes whatever samples remain, e.g. 100 samples at 30 per
                    // chunk give 30, 30, 30, 10.
                    val n = minOf(perChunk, total - si)
                    var b = 0L
                    for (k in si until si + n) b += t.sizes[k]
                    chunks.add(Chunk(ti, si, n, b, dts.toDouble() / t.timescale))
                    dts += (si until si + n).sumOf { t.durations[it] }
                    si += n
                }
            }
            // 2) 按起始时间排序（同时刻按轨序），各轨交错写出。
            chunks.sortWith(compareBy<Chunk> { it.seconds }.thenBy { it.track })

            // 3) 先算一版 moov 得出 mdat 起点，再用真实偏移生成最终 moov；若大小有变（如改用
            //    co64）再来一轮。moov 在 mdat 前，即 faststart。
            val ftyp = ftyp()
            // The first moov is built while every chunk offset is still 0, so it uses stco; its
            // size serves only to estimate where the mdat data begins.
            var moov = buildMoov(tracks, chunks)
            // A 16-byte largesize mdat header is needed once the data plus an 8-byte header no
            // longer fits in 32 bits; the same test picks the header that is written below.
            val mdatHeader = if (chunks.sumOf { it.bytes } + 8 > 0xFFFFFFFFL) 16L else 8L
            var mdatDataStart = ftyp.size + moov.size + mdatHeader
            assignOffsets(chunks, mdatDataStart)
            moov = buildMoov(tracks, chunks)
            val verify = ftyp.size + moov.size + mdatHeader
            // If the real offsets pushed a chunk past 32 bits, co64 replaces stco and moov grows,
            // so offsets are shifted by the new size and moov is rebuilt once more.
            if (verify != mdatDataStart) { mdatDataStart = verify; assignOffsets(chunks, mdatDataStart); moov = buildMoov(tracks, chunks) }
            val dataLen = chunks.sumOf { it.bytes }

            // 4) 顺序写出：ftyp | moov | mdat（超 4GB 用 64 位大小头）| 各块采样。
            BufferedOutputStream(java.io.FileOutputStream(out), 1 shl 20).use { os ->
                os.write(ftyp)
                os.write(moov)
                // mdatTotal is the size with an 8-byte header; the largesize form counts a 16-byte
                // header instead, hence dataLen + 16.
                val mdatTotal = dataLen + 8
                if (mdatTotal > 0xFFFFFFFFL) {
                    os.write(u32(1)); os.write("mdat".toByteArray(Charsets.US_ASCII)); os.write(u64(dataLen + 16))
                } else {
                    os.write(u32(mdatTotal.toInt())); os.write("mdat".toByteArray(Charsets.US_ASCII))
                }
                // A single 1 MiB buffer is reused for every sample copy.
                val buf = ByteBuffer.allocate(1 shl 20)
                // Chunks are written in the same sorted order that assignOffsets used, which makes
                // each stco entry point at its chunk's first byte.
                for (c in chunks) {
                    val t = tracks[c.track]
                    for (k in c.startSample until c.startSample + c.count)
                        copySample(t.channel, t.offsets[k], t.sizes[k], os, buf)
                }
            }
        }

        /**
         * Offsets are laid back to back in sorted chunk order from the first mdat data byte; a
         * 1000-byte chunk at 5000 puts the next chunk at 6000.
         */
        private fun assignOffsets(chunks: List<Chunk>, mdatStart: Long) {
            var o = mdatStart   // mdat data 紧跟在 mdat 头之后
            for (c in chunks) { c.offset = o; o += c.bytes }
        }

        /**
         * Positional reads mean the channel position is never used. A short read just advances pos
         * and loops, and hitting end of file before size bytes throws IOException, which ends the
         * merge.
         */
        private fun copySample(channel: FileChannel, offset: Long, size: Long, os: OutputStream, buf: ByteBuffer) {
            var pos = offset
            var rem = size
            while (rem > 0) {
                val want = minOf(buf.capacity().toLong(), rem).toInt()
                buf.clear()
                buf.limit(want)
                val n = channel.read(buf, pos)
                if (n < 0) throw java.io.IOException("样本读取越界 offset=$pos")
                os.write(buf.array(), 0, n)
                pos += n
                rem -= n
            }
        }

        /**
         * write calls this up to three times with the same tracks; only chunk offsets change
         * between calls, so only the stco/co64 contents and size can differ.
         */
        private fun buildMoov(tracks: List<TrackData>, chunks: List<Chunk>): ByteArray {
            val out = ByteArrayOutputStream()
            // mvhd（v0）
            val durationsMs = tracks.map { it.totalDuration() * 1000 / it.timescale.coerceAtLeast(1) }
            // The movie duration is the longest track in milliseconds, e.g. 900000 ticks at
            // timescale 90000 give 10000; with no tracks it is 0.
            val movieDurMs = durationsMs.maxOrNull() ?: 0L
            val mvhd = ByteArrayOutputStream().apply {
                fullBoxHeader(this, 0, 0)
                writeBytes(u32(0)); writeBytes(u32(0))          // creation/modification time
                writeBytes(u32(MOVIE_TIMESCALE.toInt()))         // timescale
                writeBytes(u32(movieDurMs.toInt()))             // duration
                writeBytes(u32(0x00010000))                     // rate
                writeBytes(u16(0x0100))                         // volume
                writeBytes(u16(0)); writeBytes(u32(0)); writeBytes(u32(0)) // reserved
                writeBytes(IDENTITY_MATRIX)
                writeBytes(ByteArray(24))                       // pre_defined
                writeBytes(u32(tracks.size + 1))                // next track id
            }
            out.writeBytes(box("mvhd", mvhd.toByteArray()))
            // trak per track
            tracks.forEachIndexed { ti, t ->
                val trackDurMs = durationsMs[ti]
                val trak = ByteArrayOutputStream()
                // tkhd v0
                val tkhd = ByteArrayOutputStream().apply {
                    fullBoxHeader(this, 0, 3)                   // enabled | in movie
                    writeBytes(u32(0)); writeBytes(u32(0))      // ctime/mtime
                    writeBytes(u32(ti + 1))                     // track id
                    writeBytes(u32(0))                          // reserved
                    writeBytes(u32(trackDurMs.toInt()))        // duration (movie timescale)
                    writeBytes(ByteArray(8))                    // reserved 2 uint32
                    writeBytes(u16(0)); writeBytes(u16(0))      // layer / alternate_group
                    // 0x0100 is 1.0 in 8.8 fixed point, so only the sound track gets full volume.
                    writeBytes(u16(if (t.handler == "soun") 0x0100 else 0)) // volume
                    writeBytes(u16(0))
                    writeBytes(t.matrix ?: IDENTITY_MATRIX)     // 逐轨矩阵（含旋转）原样继承
                    // Width and height go back out as 16.16 fixed point, e.g. 1920.0 becomes
                    // 125829120.
                    writeBytes(u32(Math.round(t.width * 65536).toInt()))
                    writeBytes(u32(Math.round(t.height * 65536).toInt()))
                }
                trak.writeBytes(box("tkhd", tkhd.toByteArray()))
                // edts/elst v0 —— 沿用输入的编辑列表。
                if (t.edits.isNotEmpty()) {
                    val elst = ByteArrayOutputStream().apply {
                        fullBoxHeader(this, 0, 0)
                        writeBytes(u32(t.edits.size))
                        for (e in t.edits) {
                            // e[0] 是源 mvhd 时间基的 segment_duration；写进本输出 mvhd（恒 1000）
                            // 前必须换算。media_time(e[1]) 是媒体时间基，不动；换算后为 0 时
                            // 按"到本轨末尾"补出段长。
                            var seg = e[0]
                            // Example: a source timescale of 600 and a segment of 6000 become
                            // 6000*1000/600 = 10000 ms.
                            if (t.sourceMovieTimescale != MOVIE_TIMESCALE.toLong() && t.sourceMovieTimescale > 0)
                                seg = seg * MOVIE_TIMESCALE / t.sourceMovieTimescale
                            if (seg == 0L) {
                                // A zero segment is filled in as the track's remaining length
                                // after media_time, e.g. 900000 minus 9000 ticks at 90000 gives
                                // 9900 ms; it is clamped at 0 when media_time lies past the end.
                                val segTicks = t.totalDuration() - e[1]
                                seg = (segTicks * 1000 / t.timescale.coerceAtLeast(1)).coerceAtLeast(0L)
                            }
                            writeBytes(u32(seg.toInt()))
                            writeBytes(u32(e[1].toInt()))       // media_time(int32)
                            // The rate word is written back as read, with the integer and fraction
                            // halves together.
                            writeBytes(u32(e[2].toInt()))
                        }
                    }
                    trak.writeBytes(box("edts", box("elst", elst.toByteArray())))
                }
                // mdia > mdhd/hdlr/minf
                val mdia = ByteArrayOutputStream()
                val mdhd = ByteArrayOutputStream().apply {
                    fullBoxHeader(this, 0, 0)
                    writeBytes(u32(0)); writeBytes(u32(0))
                    writeBytes(u32(t.timescale.toInt()))        // timescale
                    // Timescale and duration are truncated to 32 bits because only a version 0
                    // mdhd is written.
                    writeBytes(u32(t.totalDuration().toInt())) // duration (media timescale)
                    // packLanguage turns the stored three-letter code back into the 15-bit form
                    // that languageOf read.
                    writeBytes(u16(packLanguage(t.language))) // language + pre_defined
                    writeBytes(u16(0))
                }
                mdia.writeBytes(box("mdhd", mdhd.toByteArray()))
                val hdlr = ByteArrayOutputStream().apply {
                    fullBoxHeader(this, 0, 0)
                    writeBytes(u32(0))                          // pre_defined
                    writeBytes(t.handler.toByteArray(Charsets.US_ASCII)) // handler type
                    writeBytes(ByteArray(12))                  // reserved
                    // Any handler other than soun is labelled as video; mux only ever passes vide
                    // and soun tracks.
                    writeBytes((if (t.handler == "soun") "SoundHandler" else "VideoHandler").toByteArray(Charsets.US_ASCII))
                    write(0)                                    // name 终止
                }
                mdia.writeBytes(box("hdlr", hdlr.toByteArray()))
                // minf > vmhd|smhd / dinf / stbl
                val minf = ByteArrayOutputStream()
                val media = ByteArrayOutputStream().apply {
                    if (t.handler == "soun") { fullBoxHeader(this, 0, 0); writeBytes(u16(0)); writeBytes(u16(0)) } // balance, reserved
                    else { fullBoxHeader(this, 0, 1); writeBytes(ByteArray(8)) }                                    // graphicsmode, opcolor
                }
                minf.writeBytes(box(if (t.handler == "soun") "smhd" else "vmhd", media.toByteArray()))
                val dref = ByteArrayOutputStream().apply {
                    // One data reference entry whose flag is 1 means the media is in this same
                    // file.
                    fullBoxHeader(this, 0, 0); writeBytes(u32(1))
                    val url = ByteArrayOutputStream().apply { fullBoxHeader(this, 0, 1) } // self-contained
                    writeBytes(box("url ", url.toByteArray()))
                }
                minf.writeBytes(box("dinf", box("dref", dref.toByteArray())))
                // stbl
                val stbl = ByteArrayOutputStream()
                // The copied stsd still carries its own box header, so it is written as-is instead
                // of through box().
                stbl.writeBytes(t.stsd)                        // stsd 原样透传
                // stts —— 合并逐采样 dt 做 RLE
                val sttsRuns = ArrayList<LongArray>()
                // Equal consecutive durations collapse into [count, delta] runs, e.g. 3000, 3000,
                // 3001 become (2, 3000) and (1, 3001).
                for (d in t.durations) {
                    val last = sttsRuns.lastOrNull()
                    if (last != null && last[1] == d) last[0]++ else sttsRuns.add(longArrayOf(1, d))
                }
                val stts = ByteArrayOutputStream().apply {
                    fullBoxHeader(this, 0, 0); writeBytes(u32(sttsRuns.size))
                    for (r in sttsRuns) { writeBytes(u32(r[0].toInt())); writeBytes(u32(r[1].toInt())) }
                }
                stbl.writeBytes(box("stts", stts.toByteArray()))
                // ctts（仅当存在非零 cts，否则省略以与"无 composition offset"等价）
                if (t.ctsRuns.any { it[1] != 0L }) {
                    // Version 1 ctts is chosen when any offset is negative, because version 0
                    // treats offsets as unsigned.
                    val signed = t.ctsRuns.any { it[1] < 0 }
                    val ctts = ByteArrayOutputStream().apply {
                        fullBoxHeader(this, if (signed) 1 else 0, 0); writeBytes(u32(t.ctsRuns.size))
                        for (r in t.ctsRuns) { writeBytes(u32(r[0].toInt())); writeBytes(u32(r[1].toInt())) }
                    }
                    stbl.writeBytes(box("ctts", ctts.toByteArray()))
                }
                // stss（仅视频且有关键帧且非全关键帧）
                if (t.handler == "vide" && t.sync.isNotEmpty() && t.sync.size != t.durations.size) {
                    val stss = ByteArrayOutputStream().apply {
                        fullBoxHeader(this, 0, 0); writeBytes(u32(t.sync.size))
                        for (k in t.sync) writeBytes(u32(k.toInt()))
                    }
                    stbl.writeBytes(box("stss", stss.toByteArray()))
                }
                // stsz
                val stsz = ByteArrayOutputStream().apply {
                    // A default sample size of 0 tells readers that a size follows for each
                    // sample.
                    fullBoxHeader(this, 0, 0); writeBytes(u32(0)); writeBytes(u32(t.sizes.size))
                    for (s in t.sizes) writeBytes(u32(s.toInt()))
                }
                stbl.writeBytes(box("stsz", stsz.toByteArray()))
                // 本轨的块（按 mdat 偏移递增）
                val mine = chunks.filter { it.track == ti }
                // stsc —— RLE（每块若干样本，sdi=1）
                val stscRuns = ArrayList<LongArray>()
                // A new stsc run starts only when the samples-per-chunk value changes; counts 30,
                // 30, 30, 10 give runs (1, 30, 1) and (4, 10, 1).
                for ((ci, c) in mine.withIndex()) {
                    val last = stscRuns.lastOrNull()
                    if (last == null || last[1] != c.count.toLong()) stscRuns.add(longArrayOf(ci + 1L, c.count.toLong(), 1L))
                }
                val stsc = ByteArrayOutputStream().apply {
                    fullBoxHeader(this, 0, 0); writeBytes(u32(stscRuns.size))
                    for (r in stscRuns) { writeBytes(u32(r[0].toInt())); writeBytes(u32(r[1].toInt())); writeBytes(u32(r[2].toInt())) }
                }
                stbl.writeBytes(box("stsc", stsc.toByteArray()))
                // stco / co64
                val needCo64 = mine.any { it.offset > 0xFFFFFFFFL }
                val stco = ByteArrayOutputStream().apply {
                    fullBoxHeader(this, 0, 0); writeBytes(u32(mine.size))
                    for (c in mine) if (needCo64) writeBytes(u64(c.offset)) else writeBytes(u32(c.offset.toInt()))
                }
                stbl.writeBytes(box(if (needCo64) "co64" else "stco", stco.toByteArray()))
                minf.writeBytes(box("stbl", stbl.toByteArray()))
                mdia.writeBytes(box("minf", minf.toByteArray()))
                trak.writeBytes(box("mdia", mdia.toByteArray()))
                out.writeBytes(box("trak", trak.toByteArray()))
            }
            return box("moov", out.toByteArray())
        }

        /**
         * 0x00010000 is 1.0 in 16.16 and 0x40000000 is 1.0 in the 2.30 format of the last column;
         * this matrix is used for mvhd and for tracks that have no source matrix.
         */
        private val IDENTITY_MATRIX = run {
            val b = ByteArrayOutputStream()
            b.writeBytes(u32(0x00010000)); b.writeBytes(u32(0)); b.writeBytes(u32(0))
            b.writeBytes(u32(0)); b.writeBytes(u32(0x00010000)); b.writeBytes(u32(0))
            b.writeBytes(u32(0)); b.writeBytes(u32(0)); b.writeBytes(u32(0x40000000))
            b.toByteArray()
        }

        /**
         * Major brand isom and minor version 0x200, followed by four compatible brands of four
         * ASCII bytes each.
         */
        private fun ftyp(): ByteArray {
            val b = ByteArrayOutputStream()
            b.writeBytes("isom".toByteArray(Charsets.US_ASCII))
            b.writeBytes(u32(0x200))
            b.writeBytes("isomiso2avc1mp41".toByteArray(Charsets.US_ASCII))
            return box("ftyp", b.toByteArray())
        }
    }

    // -------- ISO box 辅助 --------

    private fun box(type: String, payload: ByteArray): ByteArray =
        ByteArrayOutputStream().apply { writeBytes(u32(8 + payload.size)); writeBytes(type.toByteArray(Charsets.US_ASCII)); writeBytes(payload) }.toByteArray()

    /**
     * Writes the 4-byte version/flags prefix of a full box; only the low 24 bits of flags are
     * kept.
     */
    private fun fullBoxHeader(out: ByteArrayOutputStream, version: Int, flags: Int) {
        out.write(version)
        out.write((flags ushr 16) and 0xFF)
        out.write((flags ushr 8) and 0xFF)
        out.write(flags and 0xFF)
    }

    /**
     * Big-endian encoders that keep only the low bits of their argument, e.g. u16(0x12345) yields
     * 23 45.
     */
    private fun u16(v: Int): ByteArray = byteArrayOf((v ushr 8).toByte(), v.toByte())
    private fun u32(v: Int): ByteArray = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    private fun u64(v: Long): ByteArray = ByteArray(8) { i -> (v ushr (56 - i * 8)).toByte() }

    /** MP4 语言码：3 个 5 bit 字母打包（'a'=0x61→1）。不足 3 个字符时回退 "und"(0x55C4)。 */
    private fun packLanguage(lang: String): Int {
        // Codes shorter than 3 characters fall back to und; longer codes use only their first
        // three characters.
        if (lang.length < 3) return 0x55C4
        // Example: e, n, g map to 5, 14, 7 and pack as (5 shl 10) or (14 shl 5) or 7 = 0x15C7.
        val a = lang[0] - 'a' + 1; val b = lang[1] - 'a' + 1; val c = lang[2] - 'a' + 1
        return ((a and 0x1F) shl 10) or ((b and 0x1F) shl 5) or (c and 0x1F)
    }

    // -------- 自研输入 MP4 轨解析 --------

    /**
     * 单路输入 fmp4 的逐样本采样表，跨 moof 累积。样本按偏移从输入文件通道按需读取，
     * 不把 mdat 装进内存。
     */
    private class TrackData {
        /**
         * Four-character handler type read from hdlr; parse compares it with the expected value.
         */
        var handler = ""
        var timescale = 0L
        /**
         * Holds the whole stsd box, header included, and is copied verbatim into the output.
         */
        var stsd: ByteArray = ByteArray(0)
        var matrix: ByteArray? = null
        var width = 0.0
        var height = 0.0
        var language = "und"
        /** 输入 moov 原始 edts/elst 条目（segment_duration, media_time, rate），逐轨保留。 */
        val edits = ArrayList<LongArray>()
        /** 源 moov mvhd 时间基，即 [edits] 中 segment_duration 的单位；缺失时为 1000。 */
        var sourceMovieTimescale = 1000L
        /**
         * durations, offsets and sizes are parallel lists with one entry per sample, in file order
         * across all moofs; offsets are absolute positions in the input file.
         */
        val durations = ArrayList<Long>()
        val offsets = ArrayList<Long>()
        val sizes = ArrayList<Long>()
        val ctsRuns = ArrayList<LongArray>()   // [count, ctsOffset]
        val sync = ArrayList<Long>()           // 1-based 关键帧样本号

        /** 总时长（media timescale）。 */
        fun totalDuration(): Long = durations.sum()

        /**
         * parse sets this before any read; calling close() before it is set only raises an
         * exception that runCatching absorbs.
         */
        lateinit var channel: FileChannel

        /** 关闭输入文件通道，忽略异常。 */
        fun close() { runCatching { channel.close() } }

        companion object {
            /**
             * 解析输入 fmp4：读 moov（编解码配置 + 默认值）+ 遍历 moof/trun（逐样本
             * 偏移/时长/大小/关键帧）。缺 moov 或 moof、或轨道类型不符返回 null。
             */
            fun parse(file: File, expectHandler: String): TrackData? {
                val raf = RandomAccessFile(file, "r")
                val t = TrackData()
                t.channel = raf.channel
                try {
                    val channel = t.channel
                    val len = channel.size()
                    var moov: ByteArray? = null
                    var moofs = 0
                    // The first pass only finds moov and counts moofs, so files that cannot
                    // qualify are rejected before any sample table is built; when several moov
                    // boxes exist, the last one is kept.
                    forEachTopBox(channel, len) { type, off, size, _ ->
                        when (type) {
                            "moov" -> {
                                // moov is read whole, header included, which is why readMoov
                                // starts its searches at offset 8.
                                val b = ByteArray(size.toInt())
                                channel.read(ByteBuffer.wrap(b), off)
                                moov = b
                            }
                            "moof" -> moofs++
                        }
                    }
                    // The return inside run leaves parse itself with null after closing the
                    // channel.
                    val m = moov ?: run { t.close(); return null }
                    if (moofs == 0) { t.close(); return null }
                    // readMoov throws IOException when a required box is missing; the catch below
                    // closes the channel and rethrows.
                    t.readMoov(m)
                    if (t.handler != expectHandler) {
                        Log.w(TAG, "轨道类型不符 in=${file.name} expect=$expectHandler got=${t.handler}")
                        t.close(); return null
                    }
                    // The second pass reads each moof in file order, so samples are appended in
                    // the order they occur in the file.
                    forEachTopBox(channel, len) { type, off, size, _ ->
                        if (type == "moof") {
                            // 整个 moof box（含头）读入内存。
                            val buf = ByteArray(size.toInt())
                            channel.read(ByteBuffer.wrap(buf), off)
                            // off is the moof's absolute file offset, used as the default base for
                            // trun data offsets.
                            t.readMoof(buf, off)
                        }
                    }
                    return t
                } catch (e: Exception) {
                    t.close()
                    throw e
                }
            }
        }

        private fun readMoov(moov: ByteArray) {
            // The trak search covers the whole moov, so with several trak boxes only the last one
            // is described.
            val trak = findBox(moov, 8, moov.size, "trak") ?: throw java.io.IOException("moov 里没有 trak")
            val tkhd = findBox(moov, trak.body, trak.end, "tkhd") ?: throw java.io.IOException("trak 里没有 tkhd")
            val mdia = findBox(moov, trak.body, trak.end, "mdia") ?: throw java.io.IOException("trak 里没有 mdia")
            val mdhd = findBox(moov, mdia.body, mdia.end, "mdhd") ?: throw java.io.IOException("mdia 里没有 mdhd")
            val hdlr = findBox(moov, mdia.body, mdia.end, "hdlr") ?: throw java.io.IOException("mdia 里没有 hdlr")
            val minf = findBox(moov, mdia.body, mdia.end, "minf") ?: throw java.io.IOException("mdia 里没有 minf")
            val stbl = findBox(moov, minf.body, minf.end, "stbl") ?: throw java.io.IOException("minf 里没有 stbl")
            val stsdBox = findBox(moov, stbl.body, stbl.end, "stsd") ?: throw java.io.IOException("stbl 里没有 stsd")
            stsd = moov.copyOfRange(stsdBox.start, stsdBox.end)
            // handler_type sits 8 bytes into the hdlr body, after version/flags and a 4-byte
            // pre_defined field.
            handler = String(moov, hdlr.body + 8, 4, Charsets.US_ASCII)
            // mdhd：version(1 字节) flags(3) …；v0 时标在体偏移 12，v1 在 20，语言码在其后 8 字节。
            val v = moov[mdhd.body].toInt() and 0xFF
            if (v == 1) { timescale = u32(moov, mdhd.body + 20); language = languageOf(moov, mdhd.body + 32) }
            else { timescale = u32(moov, mdhd.body + 12); language = languageOf(moov, mdhd.body + 20) }
            // tkhd：版本决定矩阵偏移，再后面是宽(16.16) 与 高(16.16)。
            val tv = moov[tkhd.body].toInt() and 0xFF
            // A version 0 tkhd reaches the matrix after 40 body bytes; version 1 widens creation
            // time, modification time and duration by 4 bytes each, giving 52.
            val matrixOff = tkhd.body + (if (tv == 1) 52 else 40)
            matrix = moov.copyOfRange(matrixOff, matrixOff + 36)
            // Width and height are 16.16 fixed point, e.g. 0x07800000 gives 1920.0.
            width = u32(moov, matrixOff + 36) / 65536.0
            height = u32(moov, matrixOff + 40) / 65536.0
            // edts/elst：原样记录每条编辑；segment_duration 在输出时按源 mvhd 时间基换算。
            val edts = findBox(moov, trak.body, trak.end, "edts")?.let { findBox(moov, it.body, it.end, "elst") }
            if (edts != null) {
                val ev = moov[edts.body].toInt() and 0xFF
                // The entry count follows the 4-byte version/flags; each entry then takes 12 bytes
                // in version 0 and 20 in version 1.
                val entries = i32(moov, edts.body + 4)
                var pos = edts.body + 8
                repeat(entries) {
                    val segDur: Long
                    val mediaTime: Long
                    if (ev == 1) {
                        segDur = i64(moov, pos); pos += 8; mediaTime = i64(moov, pos); pos += 8
                    } else {
                        // In version 0, media_time is read signed, so -1 keeps its value, while
                        // segment_duration is read unsigned.
                        segDur = u32(moov, pos); pos += 4; mediaTime = i32(moov, pos).toLong(); pos += 4
                    }
                    val rate = i32(moov, pos); pos += 4      // media_rate_integer(int16) + media_rate_fraction(int16)
                    edits.add(longArrayOf(segDur, mediaTime, rate.toLong()))
                }
            }
            // 源 mvhd 时间基（版本决定偏移，同上）；缺失时保持 1000。
            val mvhd = findBox(moov, 8, moov.size, "mvhd")
            if (mvhd != null) {
                val mv = moov[mvhd.body].toInt() and 0xFF
                sourceMovieTimescale = if (mv == 1) u32(moov, mvhd.body + 20) else u32(moov, mvhd.body + 12)
            }
            // mvex/trex：trun 未逐样本给出时长/大小/标志时，沿用这里读到的默认值。
            findBox(moov, 8, moov.size, "mvex")?.let { mvex ->
                findBox(moov, mvex.body, mvex.end, "trex")?.let { trex ->
                    // version(1)+flags(3)+track_id(4)+default_sample_description_index(4)
                    // +default_sample_duration(4)+default_sample_size(4)+default_sample_flags(4)
                    trexDuration = u32(moov, trex.body + 12)
                    trexSize = u32(moov, trex.body + 16)
                    trexFlags = i32(moov, trex.body + 20)
                }
            }
        }
        /**
         * The trex defaults start at 0 until readMoov finds mvex/trex; tfhd values then override
         * them for each traf.
         */
        private var trexDuration = 0L
        private var trexSize = 0L
        private var trexFlags = 0

        /**
         * Each traf starts from the trex defaults and applies its tfhd overrides before walking
         * its trun boxes, so a tfhd applies to all runs in its traf.
         */
        private fun readMoof(moof: ByteArray, moofStart: Long) {
            // Offset 8 skips the moof's own 8-byte header, which is included in the buffer.
            forEachBox(moof, 8, moof.size) { tm ->
                if (tm.type != "traf") return@forEachBox
                // -1 marks that tfhd carried no base_data_offset.
                var dataOffsetBase = -1L
                var dDur = trexDuration; var dSize = trexSize; var dFlags = trexFlags
                forEachBox(moof, tm.body, tm.end) { i ->
                    if (i.type == "tfhd") {
                        // tfhd flags are the 24 bits after the version byte; the optional fields
                        // after track_ID come in flag order, so p moves past only the fields that
                        // are present.
                        val flags = (moof[i.body + 1].toInt() and 0xFF shl 16) or
                            (moof[i.body + 2].toInt() and 0xFF shl 8) or (moof[i.body + 3].toInt() and 0xFF)
                        var p = i.body + 8
                        if (flags and 1 != 0) { dataOffsetBase = i64(moof, p); p += 8 }
                        if (flags and 2 != 0) p += 4       // 跳过 sample description index
                        if (flags and 8 != 0) { dDur = u32(moof, p); p += 4 }
                        if (flags and 0x10 != 0) { dSize = u32(moof, p); p += 4 }
                        if (flags and 0x20 != 0) { dFlags = i32(moof, p); p += 4 }
                    }
                }
                // Without an explicit base, trun data offsets count from the start of this moof in
                // the file.
                val base = if (dataOffsetBase >= 0) dataOffsetBase else moofStart
                forEachBox(moof, tm.body, tm.end) { i ->
                    if (i.type == "trun") readTrun(moof, i, base, dDur, dSize, dFlags)
                }
            }
        }

        private fun readTrun(moof: ByteArray, trun: BoxRef, base: Long, dDur: Long, dSize: Long, dFlags: Int) {
            val b = trun.body
            val version = moof[b].toInt() and 0xFF
            val flags = (moof[b + 1].toInt() and 0xFF shl 16) or (moof[b + 2].toInt() and 0xFF shl 8) or (moof[b + 3].toInt() and 0xFF)
            // count is read as a signed 32-bit value and the loop runs that many times.
            val count = i32(moof, b + 4)
            var p = b + 8
            var dataOffset = 0L
            // data_offset is signed and added to the base to locate the first sample; later
            // samples follow on contiguously.
            if (flags and 1 != 0) { dataOffset = i32(moof, p).toLong(); p += 4 }
            // Int.MIN_VALUE marks that no first_sample_flags were given.
            var firstFlags = Int.MIN_VALUE
            if (flags and 4 != 0) { firstFlags = i32(moof, p); p += 4 }
            var off = base + dataOffset
            for (i in 0 until count) {
                // The first sample takes first_sample_flags when present; per-sample fields then
                // override the defaults in fixed order: duration, size, flags, composition offset.
                var dur = dDur; var size = dSize; var sflags = if (i == 0 && firstFlags != Int.MIN_VALUE) firstFlags else dFlags
                var cts = 0L
                if (flags and 0x100 != 0) { dur = u32(moof, p); p += 4 }
                if (flags and 0x200 != 0) { size = u32(moof, p); p += 4 }
                if (flags and 0x400 != 0) { sflags = i32(moof, p); p += 4 }
                // Composition offsets are read unsigned in trun version 0 and signed in version 1.
                if (flags and 0x800 != 0) { cts = if (version == 0) u32(moof, p) else i32(moof, p).toLong(); p += 4 }
                offsets.add(off); sizes.add(size); durations.add(dur)
                // Bits 24-25 of the sample flags hold sample_depends_on; 2 means the sample
                // depends on no other and is recorded as a key frame.
                val dependsOn = (sflags ushr 24) and 0x3
                // The recorded number is durations.size after the add, so it is 1-based and
                // counted across all moofs; a first sample with explicit flags and depends_on 0 is
                // also taken as a key frame.
                if (dependsOn == 2 || (dependsOn == 0 && firstFlags != Int.MIN_VALUE && i == 0)) sync.add(durations.size.toLong())
                val last = ctsRuns.lastOrNull()
                // Composition offsets are run-length coded as they are read, e.g. 0, 0, 1500
                // become (2, 0) and (1, 1500).
                if (last != null && last[1] == cts) last[0]++ else ctsRuns.add(longArrayOf(1, cts))
                off += size
            }
        }

    }

    // -------- 整数读取辅助 --------

    private fun u8(b: ByteArray, p: Int): Int = b[p].toInt() and 0xFF
    /**
     * Big-endian unsigned 32-bit read returned as Long, so 0xFFFFFFFF stays 4294967295.
     */
    private fun u32(b: ByteArray, p: Int): Long =
        (u8(b, p).toLong() shl 24) or (u8(b, p + 1).toLong() shl 16) or (u8(b, p + 2).toLong() shl 8) or u8(b, p + 3).toLong()
    /**
     * Reinterprets the same four bytes as a signed Int, e.g. 0xFFFFFFFF gives -1.
     */
    private fun i32(b: ByteArray, p: Int): Int = u32(b, p).toInt()
    /**
     * Joins two unsigned halves; a high half at or above 0x80000000 makes the result negative.
     */
    private fun i64(b: ByteArray, p: Int): Long = (u32(b, p) shl 32) or u32(b, p + 4)
}
