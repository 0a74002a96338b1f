/*
 * Merges a separate video and audio fragmented MP4 into one plain MP4 without re-encoding, and can
 * also rewrite any file through mp4parser. For the merge, TrackData.parse scans the top-level
 * boxes twice: first to take the moov and count moofs, then to read every moof's traf/trun tables
 * into per-sample lists of file offset, size, duration, composition offset and sync flag. Each
 * parsed track keeps its source FileChannel open. Mp4Writer cuts each track into chunks of about
 * one second, orders them by start time, builds ftyp and a fresh moov, then streams the sample
 * bytes from both channels into one mdat. The tracks must be closed once writing finishes, and
 * both public entry points report every failure as false.
 */
package com.eldeza.app.data.download

import com.eldeza.app.util.Log
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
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
 * 把 DASH 分轨（视频 fmp4 + 音频 fmp4）不转码合轨成单个 MP4（ftyp + moov + mdat）。
 *
 * 合轨算法：直接解析两路 movie fragment（moof）里的采样表，
 * 把视/音频的 (offset, size, duration, ctts, sync) 写进一本新 moov，
 * 采样字节按时间交错拷进单个 mdat，不做任何重新编码。
 *
 * 所有入口返回 Boolean，出错时返回 false，不向调用方抛出。
 */
object DashMuxer {

    /**
     * Tag passed to every Log call in this object.
     */
    private const val TAG = "YunX-Dash"
    /**
     * Compared with the four-character handler_type that parseMoov reads from hdlr; it also picks
     * the vmhd, tkhd volume and stss branches in the writer.
     */
    private const val HANDLER_VIDEO = "vide"
    private const val HANDLER_AUDIO = "soun"
    /** movie 时钟：1 单位 = 1ms（mvhd/tkhd 的时长与写出的 elst 时长都在此钟下）。 */
    private const val MOVIE_TIMESCALE = 1_000L

    /**
     * 合轨主入口。video 是视频 fmp4，audio 是音频 fmp4。
     * 成功返回 true；任何失败返回 false。
     * onProgress 回调进度 0..1（近似）。
     */
    fun mux(
        video: File,
        audio: File,
        out: File,
        onProgress: (Float) -> Unit = {},
    ): Boolean {
        // runCatching covers the whole merge, so a throw from parsing or writing ends in getOrElse
        // and returns false; planned exits leave through return@runCatching false.
        val ok = runCatching {
            // Missing or zero-length inputs are rejected before any channel is opened.
            if (!video.isFile || video.length() == 0L || !audio.isFile || audio.length() == 0L) {
                Log.w(TAG, "合轨输入缺失或为空 video=${video.absolutePath} audio=${audio.absolutePath}")
                return@runCatching false
            }
            onProgress(0f)
            val v = TrackData.parse(video, HANDLER_VIDEO)
            // If the audio parse throws, the already-open video channel is closed here before
            // rethrowing, because nothing else holds a reference to it.
            val a = try { TrackData.parse(audio, HANDLER_AUDIO) } catch (e: Exception) { v?.close(); throw e }
            // parse returns null when there is no moov, no moof, or the handler is not the
            // expected one; the track that did parse still owns an open channel and is closed
            // here.
            if (v == null || a == null) {
                Log.w(TAG, "合轨失败：两路必须都是可分片解析的 MP4（视频轨/音轨缺失）")
                v?.close(); a?.close()
                return@runCatching false
            }
            // A track with no trun samples would yield no chunks and a zero duration, so both
            // tracks need at least one sample.
            if (v.durations.isEmpty() || a.durations.isEmpty()) {
                Log.w(TAG, "合轨失败：样本为空 video=${v.durations.size} audio=${a.durations.size}")
                v.close(); a.close()
                return@runCatching false
            }
            onProgress(0.3f)
            // The writer copies sample bytes through both source channels while it runs, so
            // closing must wait until write returns or throws.
            try {
                Mp4Writer.write(listOf(v, a), out)
            } finally {
                v.close(); a.close()
            }
            onProgress(1f)
            // The lengths are read after write has returned, so out.length() is the final merged
            // size.
            Log.d(
                TAG,
                "合轨完成 video=${video.length()} audio=${audio.length()} out=${out.length()} " +
                    "samples=${v.durations.size}+${a.durations.size}",
            )
            true
        }.getOrElse { e ->
            Log.w(TAG, "合轨异常 video=${video.name} audio=${audio.name}: ${e.message}")
            false
        }
        return ok
    }

    /**
     * 用 mp4parser 的 [DefaultMp4Builder] 把输入文件重新写成标准 MP4。
     * 成功返回 true；失败返回 false。
     */
    fun remuxToMp4(input: File, out: File): Boolean {
        // Uses the same runCatching pattern as mux: exceptions become false and planned exits use
        // return@runCatching false.
        val ok = runCatching {
            if (!input.isFile || input.length() == 0L) {
                Log.w(TAG, "重封装输入缺失或为空: ${input.absolutePath}")
                return@runCatching false
            }
            // 复制源 movie 的矩阵与全部轨道，交给 DefaultMp4Builder 重建。
            val source = FileRandomAccessSourceImpl(RandomAccessFile(input, "r"))
            // MovieCreator only uses the stream while it builds; the tracks it returns still read
            // sample data through source, so source stays open until the container has been
            // written.
            try {
                // The FileInputStream is closed by use as soon as the Movie is built.
                val src = FileInputStream(input).use { MovieCreator.build(it.channel, source, input.absolutePath) }
                if (src.tracks.isEmpty()) {
                    Log.w(TAG, "重封装失败：${input.name} 没有可用轨道")
                    return@runCatching false
                }
                val builder = DefaultMp4Builder()
                // The builder writes mvhd/tkhd on its own clock and the edit lists on the movie's.
                val fresh = object : Movie() { override fun getTimescale() = builder.getTimescale(this) }
                // Only the matrix and the track list are copied from the parsed movie into the new
                // one.
                fresh.setMatrix(src.matrix)
                src.tracks.forEach { fresh.addTrack(it) }
                val container = builder.build(fresh)
                // writeContainerToFile deletes out when writing fails or leaves an empty file.
                writeContainerToFile(container, out).also {
                    if (it) Log.d(TAG, "重封装完成 in=${input.length()} out=${out.length()}")
                }
            } finally {
                // The tracks read their samples through this source; their own close() does nothing.
                source.close()
            }
        }.getOrElse { e ->
            Log.w(TAG, "重封装异常 in=${input.name}: ${e.message}")
            false
        }
        return ok
    }

    /** 写出 mp4parser 生成的 Container；失败或文件为空时删 out。 */
    private fun writeContainerToFile(container: Container, out: File): Boolean {
        // Writes through the stream's channel; success also requires out to exist as a non-empty
        // file afterwards.
        val ok = runCatching {
            FileOutputStream(out).use { fos ->
                container.writeContainer(fos.channel)
            }
            out.isFile && out.length() > 0
        }.onFailure { e ->
            Log.w(TAG, "写出 ${out.name} 失败: ${e.message}")
        }.getOrDefault(false)
        // The delete is wrapped so that failing to remove a partial file cannot throw past this
        // point.
        if (!ok) runCatching { out.delete() }
        return ok
    }

    /** 顺序扫 fmp4 的顶层 box header（不造 box 对象，仅拿到 type/offset/size/header 长度）。 */
    private fun forEachBoxHeader(channel: FileChannel, size: Long, visit: (String, Long, Long, Int) -> Unit) {
        val header = ByteBuffer.allocate(16)
        var off = 0L
        while (off + 8 <= size) {
            header.clear()
            channel.read(header, off)
            var boxSize = header.getInt(0).toLong() and 0xFFFFFFFFL
            val type = String(header.array(), 4, 4, Charsets.US_ASCII)
            var hsize = 8
            when (boxSize) {
                1L -> { boxSize = header.getLong(8); hsize = 16 }
                0L -> boxSize = size - off
            }
            if (boxSize <= 0) break
            visit(type, off, boxSize, hsize)
            off += boxSize
        }
    }

    /** 单个 box 在内存 payload 中的位置：type / header 起 / body 起 / 结束。 */
    private class BoxRef(val type: String, val start: Int, val body: Int, val end: Int)

    /** 在 payload 的 [start,end) 上顺序遍历直接子 box。 */
    private fun forEachBox(payload: ByteArray, start: Int, end: Int, visit: (BoxRef) -> Unit) {
        /**
         * Box sizes are big-endian 32-bit; size 1 means a 64-bit largesize follows and the header
         * is 16 bytes; size 0 means the box runs to the end of the range.
         */
        var off = start
        while (off + 8 <= end) {
            var size = readInt32(payload, off)
            val type = String(payload, off + 4, 4, Charsets.US_ASCII)
            var hsize = 8
            when (size) {
                1 -> { size = readU64(payload, off + 8).toInt(); hsize = 16 }
                0 -> size = end - off
            }
            // A size of zero or less after that stops the walk, so it cannot loop in place on bad
            // data.
            if (size <= 0) break
            // Example: a 24-byte "tfhd" at off=8 yields BoxRef(start=8, body=16, end=32), and the
            // next box is read at 32.
            visit(BoxRef(type, off, off + hsize, off + size))
            off += size
        }
    }

    /** 在 [start,end) 内找 type 匹配的直接子 box（有多个时取最后一个），无则 null。 */
    private fun findBox(payload: ByteArray, start: Int, end: Int, type: String): BoxRef? {
        // Uses the same walk as forEachBox but overwrites found on each match, so with duplicates
        // the last one wins; for example, parseMoov reads only the last trak in the moov.
        var off = start
        var found: BoxRef? = null
        while (off + 8 <= end) {
            var size = readInt32(payload, off)
            val t = String(payload, off + 4, 4, Charsets.US_ASCII)
            var hsize = 8
            when (size) {
                1 -> { size = readU64(payload, off + 8).toInt(); hsize = 16 }
                0 -> size = end - off
            }
            if (size <= 0) break
            val ref = BoxRef(t, off, off + hsize, off + size)
            if (t == type) found = ref
            off += size
        }
        return found
    }

    /** 解析单轨里“按采样读数据”所需的全部状态。 */
    private class TrackData {
        /**
         * Filled from hdlr; parse compares it with the expected handler.
         */
        var handler = ""
        /**
         * Filled from mdhd; durations and composition offsets are counted in ticks of this clock.
         */
        var timescale = 0L
        /**
         * Filled from mvhd if present and used only to rescale elst segment durations; stays 1000
         * when the moov has no mvhd.
         */
        var sourceMovieTimescale = MOVIE_TIMESCALE
        /**
         * The whole stsd box, header included, is copied byte for byte into the new stbl.
         */
        var stsd: ByteArray = ByteArray(0)
        /**
         * 36 bytes from tkhd; the writer falls back to the identity matrix while this is null.
         */
        var matrix: ByteArray? = null
        /**
         * Width and height are kept as doubles converted from tkhd's 16.16 fixed-point values.
         */
        var width = 0.0
        var height = 0.0
        var language = "und"

        /** 各采样时长（轨时钟）。 */
        val durations = ArrayList<Long>()
        /** 各采样在源文件中的绝对偏移。 */
        val offsets = ArrayList<Long>()
        /** 各采样字节大小。 */
        val sizes = ArrayList<Long>()
        /** 各采样 CTS 偏移 run：[count, offset]。 */
        val ctsRuns = ArrayList<LongArray>()
        /** 关键帧采样号（1-based）；空表示全是关键帧。 */
        val sync = ArrayList<Long>()
        /** 源 elst：[segmentDuration(movieTs), mediaTime(轨ts), rate16.16]。 */
        val edits = ArrayList<LongArray>()
        /** trun 缺省值（trex）。 */
        var trexDuration = 0L
        /**
         * trex defaults; each traf starts from these, and a tfhd can override them for that traf
         * only.
         */
        var trexSize = 0L
        var trexFlags = 0
        /**
         * Assigned first in parse and left open after a successful parse so that Mp4Writer can
         * copy samples; close() releases it.
         */
        lateinit var channel: FileChannel

        /** 各采样时长之和（轨时钟）。 */
        fun totalDuration(): Long = durations.sum()

        /**
         * Exceptions from closing are swallowed, so calling close more than once does not throw.
         */
        fun close() { runCatching { channel.close() } }

        companion object {
            /**
             * Returns null for a file without a moov, without any moof, or whose parsed trak has
             * another handler. On I/O errors or malformed boxes it closes the channel and
             * rethrows.
             */
            fun parse(file: File, expectHandler: String): TrackData? {
                val data = TrackData()
                val raf = RandomAccessFile(file, "r")
                data.channel = raf.channel
                var moovPayload: ByteArray? = null
                var moofCount = 0
                try {
                    // Every box walk below is bounded by this size.
                    val fileSize = data.channel.size()
                    // 首遍：只读 header + moov 小 payload，统计 moof 数；mdat 跳过不读。
                    var off = 0L
                    val header = ByteBuffer.allocate(16)
                    // The size field is read as unsigned 32-bit; 1 switches to the 64-bit
                    // largesize in bytes 8..15, and 0 means the box runs to the end of the file.
                    while (off + 8 <= fileSize) {
                        header.clear()
                        data.channel.read(header, off)
                        var sz = header.getInt(0).toLong() and 0xFFFFFFFFL
                        val type = String(header.array(), 4, 4, Charsets.US_ASCII)
                        if (sz == 1L) sz = header.getLong(8) else if (sz == 0L) sz = fileSize - off
                        if (sz <= 0) break
                        when (type) {
                            "moov" -> {
                                // Only the moov is loaded into memory; mdat bodies are skipped by
                                // offset. With several moov boxes, the last one is kept.
                                val buf = ByteArray(boxLength(sz, fileSize - off))
                                data.channel.read(ByteBuffer.wrap(buf), off)
                                moovPayload = buf
                            }
                            "moof" -> moofCount++
                        }
                        off += sz
                    }
                    // Sample tables in a moov stbl are never read, so a file with a moov but no
                    // moof has no samples here and is rejected.
                    val payload = moovPayload ?: run { data.close(); return null }
                    if (moofCount == 0) { data.close(); return null }
                    // parseMoov must run before the second pass, because parseMoofs starts from
                    // the trex defaults it fills in.
                    data.parseMoov(payload)
                    if (data.handler != expectHandler) {
                        Log.w(TAG, "轨道类型不符 in=${file.name} expect=$expectHandler got=${data.handler}")
                        data.close(); return null
                    }

                    // 次遍：只读入每个 moof 并解析其采样表，mdat 跳过不读。
                    off = 0L
                    while (off + 8 <= fileSize) {
                        header.clear()
                        data.channel.read(header, off)
                        var sz = header.getInt(0).toLong() and 0xFFFFFFFFL
                        val type = String(header.array(), 4, 4, Charsets.US_ASCII)
                        if (sz == 1L) sz = header.getLong(8) else if (sz == 0L) sz = fileSize - off
                        if (sz <= 0) break
                        if (type == "moof") {
                            val moofBuf = ByteArray(boxLength(sz, fileSize - off))
                            data.channel.read(ByteBuffer.wrap(moofBuf), off)
                            // The moof's file offset is passed in so that trafs without
                            // base_data_offset can resolve their sample positions against it.
                            data.parseMoofs(moofBuf, off)
                        }
                        off += sz
                    }
                } catch (e: Exception) {
                    data.close(); throw e
                }
                // Returned with the channel still open; the caller owns closing it.
                return data
            }

            /** box 必须完整落在文件剩余范围内，且能装进单个数组。 */
            private fun boxLength(size: Long, available: Long): Int {
                // A box must fit in the bytes left in the file and in one array; for example, a
                // declared size of 2000 with 1500 bytes left throws IOException.
                if (size > available || size > Int.MAX_VALUE) {
                    throw IOException("box 超出文件范围 size=$size available=$available")
                }
                return size.toInt()
            }
        }

        /** 解析 moov：trak 静态信息、mvex trex 默认值、源 mvhd timescale。 */
        private fun parseMoov(payload: ByteArray) {
            // The search starts at 8 to skip the moov's own 8-byte header. Any missing box on the
            // path down to stsd throws IOException.
            val trak = findBox(payload, 8, payload.size, "trak") ?: throw IOException("moov 里没有 trak")
            val tkhd = findBox(payload, trak.body, trak.end, "tkhd") ?: throw IOException("trak 里没有 tkhd")
            val mdia = findBox(payload, trak.body, trak.end, "mdia") ?: throw IOException("trak 里没有 mdia")
            val mdhd = findBox(payload, mdia.body, mdia.end, "mdhd") ?: throw IOException("mdia 里没有 mdhd")
            val hdlr = findBox(payload, mdia.body, mdia.end, "hdlr") ?: throw IOException("mdia 里没有 hdlr")
            val minf = findBox(payload, mdia.body, mdia.end, "minf") ?: throw IOException("mdia 里没有 minf")
            val stbl = findBox(payload, minf.body, minf.end, "stbl") ?: throw IOException("minf 里没有 stbl")
            val stsd = findBox(payload, stbl.body, stbl.end, "stsd") ?: throw IOException("stbl 里没有 stsd")

            // start..end covers the box header, so the stored bytes form a complete stsd box.
            this.stsd = payload.copyOfRange(stsd.start, stsd.end)
            // hdlr: version+flags(4) + pre_defined(4) + handler_type(4)
            handler = String(payload, hdlr.body + 8, 4, Charsets.US_ASCII)

            // mdhd
            val mdhdV = payload[mdhd.body].toInt() and 0xFF
            // Version 1 widens creation and modification times to 8 bytes each. The timescale
            // therefore sits at body+20 instead of body+12, and after the 8-byte or 4-byte
            // duration the language sits at body+32 or body+20.
            if (mdhdV == 1) {
                timescale = readU32(payload, mdhd.body + 20) // crtime(8)+mtime(8)
                language = readLanguage(payload, mdhd.body + 32)
            } else {
                timescale = readU32(payload, mdhd.body + 12)
                language = readLanguage(payload, mdhd.body + 20)
            }

            // tkhd: matrix(36) + width + height
            val tkV = payload[tkhd.body].toInt() and 0xFF
            val matrixOff = tkhd.body + (if (tkV == 1) 52 else 40)
            matrix = payload.copyOfRange(matrixOff, matrixOff + 36)
            // Width and height are 16.16 fixed point; for example, 0x07800000 = 125829120 gives
            // 125829120 / 65536 = 1920.0.
            width = readU32(payload, matrixOff + 36) / 65536.0
            height = readU32(payload, matrixOff + 40) / 65536.0

            // edts/elst（版本 0 或 1），写出时保留。
            val edts = findBox(payload, trak.body, trak.end, "edts")
            val elst = edts?.let { findBox(payload, it.body, it.end, "elst") }
            if (elst != null) {
                // The elst entry count is at body+4. A version 1 entry is 20 bytes (u64 duration,
                // u64 media time, rate) and a version 0 entry is 12 bytes.
                val elstVer = payload[elst.body].toInt() and 0xFF
                val elstCount = readInt32(payload, elst.body + 4)
                var eo = elst.body + 8
                repeat(elstCount) {
                    val segDur: Long
                    val mediaTime: Long
                    if (elstVer == 1) {
                        segDur = readU64(payload, eo); mediaTime = readU64(payload, eo + 8); eo += 16
                    } else {
                        // In version 0 the media time is read as signed, so an entry value of -1
                        // stays -1.
                        segDur = readU32(payload, eo); mediaTime = readInt32(payload, eo + 4).toLong(); eo += 8
                    }
                    // Integer and fraction halves are kept as one 32-bit value; rate 1.0 is
                    // 0x00010000.
                    val rateInt = readInt32(payload, eo) // media_rate_integer + media_rate_fraction
                    eo += 4
                    edits.add(longArrayOf(segDur, mediaTime, rateInt.toLong()))
                }
            }

            // movie 时钟 timescale（segmentDuration 来源），默认 1000。
            val mvhd = findBox(payload, 8, payload.size, "mvhd")
            if (mvhd != null) {
                sourceMovieTimescale = if ((payload[mvhd.body].toInt() and 0xFF) == 1) {
                    readU32(payload, mvhd.body + 20)
                } else {
                    readU32(payload, mvhd.body + 12)
                }
            }

            // mvex/trex defaults（trex：ver+flags(4) trackId(4) defaultSdi(4) defaultDur(4) defaultSize(4) defaultFlags(4)）
            val mvex = findBox(payload, 8, payload.size, "mvex")
            val trex = mvex?.let { findBox(payload, it.body, it.end, "trex") }
            if (trex != null) {
                trexDuration = readU32(payload, trex.body + 12)
                trexSize = readU32(payload, trex.body + 16)
                trexFlags = readInt32(payload, trex.body + 20)
            }
        }

        /** 解析一个 moof：逐个 traf 读 tfhd 缺省值并解析其中的 trun。 */
        private fun parseMoofs(buf: ByteArray, moofOffset: Long) {
            // Starts at 8, past the moof header. Defaults are reset for each traf so that one
            // tfhd's values never carry into the next traf.
            forEachBox(buf, 8, buf.size) { ref ->
                if (ref.type != "traf") return@forEachBox
                // tfhd：base_data_offset 与各项缺省值。
                var baseDataOffset = -1L
                var defDuration = trexDuration
                var defSize = trexSize
                var defFlags = trexFlags
                forEachBox(buf, ref.body, ref.end) { tfhd ->
                    if (tfhd.type == "tfhd") {
                        // The tfhd flags are the 24 bits after the version byte.
                        val flags = (readU8(buf, tfhd.body + 1) shl 16) or (readU8(buf, tfhd.body + 2) shl 8) or readU8(buf, tfhd.body + 3)
                        var o = tfhd.body + 8 // ver+flags + trackId
                        // Optional fields appear in flag order, so o advances only past the fields
                        // that are present: 0x1 base_data_offset, 0x2 sample description index,
                        // then the default duration, size and flags.
                        if (flags and 0x1 != 0) { baseDataOffset = readU64(buf, o); o += 8 }
                        if (flags and 0x2 != 0) o += 4 // sample_description_index
                        if (flags and 0x8 != 0) { defDuration = readU32(buf, o); o += 4 }
                        if (flags and 0x10 != 0) { defSize = readU32(buf, o); o += 4 }
                        if (flags and 0x20 != 0) { defFlags = readInt32(buf, o); o += 4 }
                    }
                }
                // Without base_data_offset, data offsets count from the start of the moof; for
                // example, a moof at 1000 with trun data_offset 800 puts the first sample at 1800.
                val dataBase = if (baseDataOffset >= 0) baseDataOffset else moofOffset
                // tfhd is read in its own earlier pass, so every trun sees the traf's final
                // defaults whatever order the child boxes come in.
                forEachBox(buf, ref.body, ref.end) { trun ->
                    if (trun.type == "trun") parseTrun(buf, trun, dataBase, defDuration, defSize, defFlags)
                }
            }
        }

        private fun parseTrun(buf: ByteArray, trun: BoxRef, dataBase: Long, defDuration: Long, defSize: Long, defFlags: Int) {
            val base = trun.body
            val version = buf[base].toInt() and 0xFF
            var o = base + 4 // 跳过 version+flags
            // trun flags are the 24 bits after the version byte; each bit decides whether an
            // optional field or per-sample column is present.
            val flags = (readU8(buf, base + 1) shl 16) or (readU8(buf, base + 2) shl 8) or readU8(buf, base + 3)
            val sampleCount = readInt32(buf, o); o += 4
            var dataOffset = 0L
            // data_offset is signed. When it is absent, 0 is used, so samples start at dataBase.
            if (flags and 0x1 != 0) { dataOffset = readInt32(buf, o).toLong(); o += 4 }
            // Int.MIN_VALUE marks that first_sample_flags is absent.
            var firstSampleFlags = Int.MIN_VALUE
            if (flags and 0x4 != 0) { firstSampleFlags = readInt32(buf, o); o += 4 }

            // A trun's samples are contiguous in the file; each sample's size is added to fileOff
            // after it is recorded.
            var fileOff = dataBase + dataOffset
            // 每采样条目字节数：duration/size/flags/cts 各 4 字节。
            val entrySize = listOf(0x100, 0x200, 0x400, 0x800).count { flags and it != 0 } * 4
            val tableBytes = minOf(trun.end, buf.size) - o
            // A count that is negative or larger than the table bytes left in the box throws,
            // instead of reading past the trun.
            if (sampleCount < 0 || sampleCount.toLong() * entrySize > tableBytes) {
                throw IOException("trun 采样数与表长不符 count=$sampleCount")
            }
            // With no per-sample columns every sample is defSize bytes, so the total must fit
            // between fileOff and the end of the file.
            if (entrySize == 0 && sampleCount.toLong() * defSize > channel.size() - fileOff) {
                throw IOException("trun 采样数据超出文件范围 count=$sampleCount")
            }
            for (i in 0 until sampleCount) {
                var dur = defDuration
                var size = defSize
                // 首采样优先用 first_sample_flags
                var sflags = if (i == 0 && firstSampleFlags != Int.MIN_VALUE) firstSampleFlags else defFlags
                var cts = 0L
                if (flags and 0x100 != 0) { dur = readU32(buf, o); o += 4 }
                if (flags and 0x200 != 0) { size = readU32(buf, o); o += 4 }
                if (flags and 0x400 != 0) { sflags = readInt32(buf, o); o += 4 }
                // Version 0 stores the composition offset unsigned and version 1 signed.
                if (flags and 0x800 != 0) { cts = if (version == 0) readU32(buf, o) else readInt32(buf, o).toLong(); o += 4 }

                offsets.add(fileOff); sizes.add(size); durations.add(dur)
                // 关键帧：sample_depends_on(bits 25..24) == 2；带 first_sample_flags 的首采样依赖未知时也算关键帧。
                val dependsOn = (sflags ushr 24) and 0x3
                if (dependsOn == 2 || (dependsOn == 0 && firstSampleFlags != Int.MIN_VALUE && i == 0)) {
                    // The index is 1-based and counts across all moofs, because durations keeps
                    // growing over every trun.
                    sync.add(durations.size.toLong())
                }
                // CTS run 合并
                val last = ctsRuns.lastOrNull()
                // Equal neighbouring offsets are merged; for example, offsets 0, 0, 512 become
                // [[2, 0], [1, 512]].
                if (last != null && last[1] == cts) last[0] = last[0] + 1 else ctsRuns.add(longArrayOf(1, cts))
                fileOff += size
            }
        }
    }

    /** 合轨 mp4 写出。所有时长按轨时钟各自算，chunk 交错，偏移回写。 */
    private object Mp4Writer {

        /**
         * Every chunk's bytes are copied in the same order that its offset was assigned, which is
         * what keeps stco and the real file layout in agreement.
         */
        fun write(tracks: List<TrackData>, out: File) {
            // 1) 每轨按 ~1s 切 chunk，全表按 (start time, track) 排序 → 偏移按它回填 stco，
            //    这样 chunk 真实文件位置与 stco 偏移一致；时间交错，每个 chunk 就是 mdat 里连续一段。
            val chunks = ArrayList<Chunk>()
            for ((ti, t) in tracks.withIndex()) {
                val total = t.durations.size
                // Both the sample count and the average duration are held at 1 or more so the
                // divisions cannot divide by zero.
                val avgDur = (t.totalDuration() / total.coerceAtLeast(1)).coerceAtLeast(1)
                // About one second of samples per chunk; for example, timescale 90000 with an
                // average duration of 3000 gives 30, and 48000 with 1024 gives 46.
                val samplesPerChunk = (t.timescale / avgDur).coerceAtLeast(1).toInt()
                var s = 0
                var cumDur = 0L
                while (s < total) {
                    val n = minOf(samplesPerChunk, total - s)
                    var bytes = 0L
                    for (i in s until s + n) bytes += t.sizes[i]
                    // The chunk's start time in seconds comes from the durations of all earlier
                    // samples in its track.
                    val sec = cumDur.toDouble() / t.timescale
                    chunks.add(Chunk(ti, s, n, bytes, sec))
                    for (i in s until s + n) cumDur += t.durations[i]
                    s += n
                }
            }
            // Chunks are interleaved by start time; on a tie the lower track index comes first.
            // Within one track the order stays by start sample because start times only grow.
            chunks.sortWith(compareBy({ it.seconds }, { it.track }))

            // 2) 布局：ftyp + moov + mdat，mdat payload 紧随其后，偏移可预先固定。
            val ftyp = buildFtyp()
            // The mdat body is exactly the sum of all chunk bytes.
            val mdatTotal = chunks.sumOf { it.bytes }
            // The 32-bit mdat size includes its 8-byte header, so a body over 4 GiB minus 8 needs
            // the 16-byte form.
            val bigMdat = 8L + mdatTotal > 0xFFFFFFFFL
            val mdatHeaderSize = if (bigMdat) 16 else 8 // mdat header：>4G 用 16 字节扩展头
            // This first build happens while every chunk offset is still 0, so it measures the
            // moov using 32-bit stco.
            val moovSize = buildMoov(tracks, chunks).size.toLong() // 先按未定偏移取一次大小
            val mdatDataStart = ftyp.size + moovSize + mdatHeaderSize
            setChunkOffsets(chunks, mdatDataStart)
            // Rebuilt with real offsets, because stco holds absolute positions that depend on the
            // moov's own size.
            var moovBytes = buildMoov(tracks, chunks)
            // 偏移写入后 moov 可能变大（stco → co64），此时按新大小再回填一次
            val finalDataStart = ftyp.size + moovBytes.size + mdatHeaderSize.toLong()
            // If an offset passed 32 bits, that track switches to co64, the moov grows, and every
            // offset moves by the growth, so the moov is built once more.
            if (finalDataStart != mdatDataStart) {
                setChunkOffsets(chunks, finalDataStart)
                moovBytes = buildMoov(tracks, chunks)
            }

            // 3) 流式写文件，采样从各路 mdat 直接拷贝。
            BufferedOutputStream(FileOutputStream(out), 1 shl 20).use { os ->
                os.write(ftyp)
                os.write(moovBytes)
                if (bigMdat) {
                    // The large form is size field 1, the type, then a 64-bit total that includes
                    // the 16-byte header.
                    os.write(int32Bytes(1)); os.write("mdat".toByteArray(Charsets.US_ASCII)); os.write(int64Bytes(16 + mdatTotal))
                } else {
                    os.write(int32Bytes((8 + mdatTotal).toInt())); os.write("mdat".toByteArray(Charsets.US_ASCII))
                }
                // One 1 MiB buffer is reused for every sample copy.
                val copyBuf = ByteBuffer.allocate(1 shl 20)
                for (ch in chunks) {
                    val t = tracks[ch.track]
                    // Samples are copied one at a time, because neighbours in a chunk need not be
                    // adjacent in the source file.
                    for (i in ch.startSample until ch.startSample + ch.count) {
                        copySamples(t.channel, t.offsets[i], t.sizes[i], os, copyBuf)
                    }
                }
            }
        }

        /**
         * Chunks are laid back to back; for example, a start of 5000 with chunks of 300 and 200
         * bytes gives offsets 5000 and 5300.
         */
        private fun setChunkOffsets(chunks: List<Chunk>, mdatDataStart: Long) {
            var off = mdatDataStart
            for (ch in chunks) { ch.offset = off; off += ch.bytes }
        }

        /**
         * Positional reads leave the channel position unchanged. The loop continues until size
         * bytes are copied, so short reads are handled; for example, 2.5 MiB is read as 1 MiB, 1
         * MiB, then 0.5 MiB or smaller pieces.
         */
        private fun copySamples(channel: FileChannel, offset: Long, size: Long, os: OutputStream, buf: ByteBuffer) {
            var pos = offset
            var remaining = size
            while (remaining > 0) {
                val n = minOf(buf.capacity().toLong(), remaining).toInt()
                buf.clear(); buf.limit(n)
                val read = channel.read(buf, pos)
                // A read of -1 means the source file ended before the sample did, and that throws.
                if (read < 0) throw IOException("样本读取越界 offset=$pos")
                os.write(buf.array(), 0, read)
                pos += read; remaining -= read
            }
        }

        private fun buildFtyp(): ByteArray {
            val o = ByteArrayOutputStream()
            // Layout: 4-byte major brand, 32-bit minor version, then four 4-byte compatible
            // brands.
            o.writeBytes("isom".toByteArray(Charsets.US_ASCII)) // major
            o.writeBytes(int32Bytes(512))
            o.writeBytes("isomiso2avc1mp41".toByteArray(Charsets.US_ASCII)) // compatible
            return makeBox("ftyp", o.toByteArray())
        }

        /**
         * Called up to three times by write; its output depends only on the tracks and the chunks'
         * current offsets.
         */
        private fun buildMoov(tracks: List<TrackData>, chunks: List<Chunk>): ByteArray {
            val moov = ByteArrayOutputStream()
            // 各轨在 movie 时钟下的总时长（ms）
            val trackMovieDur = tracks.map { t ->
                (t.totalDuration() * MOVIE_TIMESCALE) / t.timescale.coerceAtLeast(1)
            }
            // The movie lasts as long as its longest track.
            val movieDuration = trackMovieDur.maxOrNull() ?: 0L

            // mvhd（ver0）
            val mvhd = ByteArrayOutputStream()
            writeFullBoxHeader(mvhd, 0, 0)
            mvhd.writeBytes(int32Bytes(0)) // creation
            mvhd.writeBytes(int32Bytes(0)) // modification
            mvhd.writeBytes(int32Bytes(MOVIE_TIMESCALE.toInt()))
            mvhd.writeBytes(int32Bytes(movieDuration.toInt()))
            mvhd.writeBytes(int32Bytes(65536)) // rate 1.0
            mvhd.writeBytes(uint16Bytes(256)) // volume 1.0
            mvhd.writeBytes(uint16Bytes(0)) // reserved
            mvhd.writeBytes(int32Bytes(0)); mvhd.writeBytes(int32Bytes(0)) // reserved[2]
            mvhd.writeBytes(IDENTITY_MATRIX)
            mvhd.writeBytes(ByteArray(24)) // pre_defined[6]
            // Track ids are 1..n in list order, so the next free id is n + 1.
            mvhd.writeBytes(int32Bytes((tracks.size + 1))) // next_track_id
            moov.writeBytes(makeBox("mvhd", mvhd.toByteArray()))

            // 每轨一个 trak
            tracks.forEachIndexed { idx, t ->
                val trackId = idx + 1
                val durMovie = trackMovieDur[idx]
                val trak = ByteArrayOutputStream()

                // tkhd（ver0，flags=3：enabled+in movie）
                val tkhd = ByteArrayOutputStream()
                // Flags 3 marks the track as enabled and in the movie.
                writeFullBoxHeader(tkhd, 0, 3)
                tkhd.writeBytes(int32Bytes(0)); tkhd.writeBytes(int32Bytes(0)) // creation/mod
                tkhd.writeBytes(int32Bytes(trackId))
                tkhd.writeBytes(int32Bytes(0)) // reserved
                tkhd.writeBytes(int32Bytes(durMovie.toInt()))
                tkhd.writeBytes(ByteArray(8)) // reserved[2]
                tkhd.writeBytes(uint16Bytes(0)) // layer
                tkhd.writeBytes(uint16Bytes(0)) // alt group
                // Audio gets volume 1.0 (256 in 8.8 fixed point); other tracks get 0.
                tkhd.writeBytes(uint16Bytes(if (t.handler == HANDLER_AUDIO) 256 else 0)) // volume
                tkhd.writeBytes(uint16Bytes(0)) // reserved
                tkhd.writeBytes(t.matrix ?: IDENTITY_MATRIX)
                // Width and height are turned back into 16.16 fixed point.
                tkhd.writeBytes(int32Bytes(Math.round(t.width * 65536).toInt()))
                tkhd.writeBytes(int32Bytes(Math.round(t.height * 65536).toInt()))
                trak.writeBytes(makeBox("tkhd", tkhd.toByteArray()))

                // edts/elst：保留源 elst，segmentDuration 换算到当前 movie 时钟；
                // segmentDuration==0 时按轨总时长补算。
                if (t.edits.isNotEmpty()) {
                    val elst = ByteArrayOutputStream()
                    writeFullBoxHeader(elst, 0, 0)
                    elst.writeBytes(int32Bytes(t.edits.size))
                    t.edits.forEach { e ->
                        var segDur = e[0]
                        // Rescales to milliseconds; for example, a duration of 900000 at a source
                        // timescale of 90000 becomes 10000.
                        if (t.sourceMovieTimescale != MOVIE_TIMESCALE && t.sourceMovieTimescale > 0) {
                            segDur = segDur * MOVIE_TIMESCALE / t.sourceMovieTimescale
                        }
                        // A zero duration is replaced by the media left after media_time; for
                        // example, a total of 900000 with media_time 3000 at 90000 gives (897000 *
                        // 1000) / 90000 = 9966 ms.
                        if (segDur == 0L) {
                            // 总时长 − media_time（换算到 movie 时钟）
                            val seg = ((t.totalDuration() - e[1]) * MOVIE_TIMESCALE) /
                                t.timescale.coerceAtLeast(1)
                            segDur = seg.coerceAtLeast(0)
                        }
                        elst.writeBytes(int32Bytes(segDur.toInt()))
                        elst.writeBytes(int32Bytes(e[1].toInt()))
                        elst.writeBytes(int32Bytes(e[2].toInt()))
                    }
                    val edts = ByteArrayOutputStream()
                    edts.writeBytes(makeBox("elst", elst.toByteArray()))
                    trak.writeBytes(makeBox("edts", edts.toByteArray()))
                }

                // mdia
                val mdia = ByteArrayOutputStream()
                // mdhd（ver0）
                val mdhd = ByteArrayOutputStream()
                writeFullBoxHeader(mdhd, 0, 0)
                mdhd.writeBytes(int32Bytes(0)) // creation
                mdhd.writeBytes(int32Bytes(0)) // modification
                // The mdhd keeps the source track's timescale, so durations, composition offsets
                // and elst media times need no conversion.
                mdhd.writeBytes(int32Bytes(t.timescale.toInt()))
                mdhd.writeBytes(int32Bytes(t.totalDuration().toInt()))
                // The three-letter code read from the source mdhd is packed again here.
                mdhd.writeBytes(uint16Bytes(encodeLanguage(t.language)))
                mdhd.writeBytes(uint16Bytes(0)) // QT quality
                mdia.writeBytes(makeBox("mdhd", mdhd.toByteArray()))

                // hdlr（ver0）
                val hdlr = ByteArrayOutputStream()
                writeFullBoxHeader(hdlr, 0, 0)
                hdlr.writeBytes(int32Bytes(0)) // QT component type
                hdlr.writeBytes(t.handler.toByteArray(Charsets.US_ASCII))
                hdlr.writeBytes(ByteArray(12)) // reserved (3 * uint32 0)
                // The handler name is written as a null-terminated string.
                val hdlrName = (if (t.handler == HANDLER_AUDIO) "SoundHandler" else "VideoHandler") + "\u0000"
                hdlr.writeBytes(hdlrName.toByteArray(Charsets.US_ASCII))
                mdia.writeBytes(makeBox("hdlr", hdlr.toByteArray()))

                // minf
                val minf = ByteArrayOutputStream()
                // 媒体头：smhd / vmhd
                val minhd = ByteArrayOutputStream()
                // Audio gets an smhd with balance 0; video gets a vmhd with flags 1 and eight zero
                // bytes.
                if (t.handler == HANDLER_AUDIO) {
                    writeFullBoxHeader(minhd, 0, 0)
                    minhd.writeBytes(uint16Bytes(0)) // balance
                    minhd.writeBytes(uint16Bytes(0)) // reserved
                } else {
                    writeFullBoxHeader(minhd, 0, 1)
                    minhd.writeBytes(ByteArray(8)) // graphics mode + opcolor
                }
                minf.writeBytes(makeBox(if (t.handler == HANDLER_AUDIO) "smhd" else "vmhd", minhd.toByteArray()))

                // dinf/dref（单条自包含 url）
                val dref = ByteArrayOutputStream()
                writeFullBoxHeader(dref, 0, 0)
                // One data reference entry; its "url " box has flag 1 and no location string,
                // meaning the media is in this same file.
                dref.writeBytes(int32Bytes(1))
                val url = ByteArrayOutputStream()
                writeFullBoxHeader(url, 0, 1) // flags=1 = in this file
                dref.writeBytes(makeBox("url ", url.toByteArray()))
                minf.writeBytes(makeBox("dinf", makeBox("dref", dref.toByteArray())))

                // stbl
                val stbl = ByteArrayOutputStream()
                // The source stsd is reused unchanged, so codec setup needs no rebuilding.
                stbl.writeBytes(t.stsd)
                // stts：run-length 合并
                val stts = ArrayList<LongArray>()
                for (d in t.durations) {
                    val last = stts.lastOrNull()
                    if (last != null && last[1] == d) last[0] = last[0] + 1 else stts.add(longArrayOf(1, d))
                }
                stbl.writeBytes(makeBox("stts", run {
                    val b = ByteArrayOutputStream()
                    writeFullBoxHeader(b, 0, 0)
                    b.writeBytes(int32Bytes(stts.size))
                    for (e in stts) { b.writeBytes(int32Bytes(e[0].toInt())); b.writeBytes(int32Bytes(e[1].toInt())) }
                    b.toByteArray()
                }))
                // ctsRuns：有非零偏移才写 ctts；有负偏移时用 version 1
                val needsCtts = t.ctsRuns.any { it[1] != 0L }
                if (needsCtts) {
                    val hasNegative = t.ctsRuns.any { it[1] < 0L }
                    stbl.writeBytes(makeBox("ctts", run {
                        val b = ByteArrayOutputStream()
                        writeFullBoxHeader(b, if (hasNegative) 1 else 0, 0)
                        b.writeBytes(int32Bytes(t.ctsRuns.size))
                        for (e in t.ctsRuns) { b.writeBytes(int32Bytes(e[0].toInt())); b.writeBytes(int32Bytes(e[1].toInt())) }
                        b.toByteArray()
                    }))
                }
                // stss：仅当非全关键
                if (t.handler == HANDLER_VIDEO && t.sync.isNotEmpty() && t.sync.size != t.durations.size) {
                    stbl.writeBytes(makeBox("stss", run {
                        val b = ByteArrayOutputStream()
                        writeFullBoxHeader(b, 0, 0)
                        b.writeBytes(int32Bytes(t.sync.size))
                        for (s in t.sync) b.writeBytes(int32Bytes(s.toInt()))
                        b.toByteArray()
                    }))
                }
                // stsz
                stbl.writeBytes(makeBox("stsz", run {
                    val b = ByteArrayOutputStream()
                    writeFullBoxHeader(b, 0, 0)
                    // sample_size 0 means each sample's size is listed in the table that follows.
                    b.writeBytes(int32Bytes(0)) // sample_size=0 → per-sample table
                    b.writeBytes(int32Bytes(t.sizes.size))
                    for (s in t.sizes) b.writeBytes(int32Bytes(s.toInt()))
                    b.toByteArray()
                }))
                // stsc：samples_per_chunk 连续相同的 chunk 合并为一条
                val trackChunks = chunks.filter { it.track == idx }
                val stsc = ArrayList<LongArray>()
                // A new entry starts only when samples_per_chunk changes. first_chunk is 1-based
                // and the description index is always 1; for example, counts 30, 30, 30, 12 give
                // [[1, 30, 1], [4, 12, 1]].
                trackChunks.forEachIndexed { i, ch ->
                    val last = stsc.lastOrNull()
                    if (last == null || last[1] != ch.count.toLong()) {
                        stsc.add(longArrayOf((i + 1).toLong(), ch.count.toLong(), 1))
                    }
                }
                stbl.writeBytes(makeBox("stsc", run {
                    val b = ByteArrayOutputStream()
                    writeFullBoxHeader(b, 0, 0)
                    b.writeBytes(int32Bytes(stsc.size))
                    for (e in stsc) { b.writeBytes(int32Bytes(e[0].toInt())); b.writeBytes(int32Bytes(e[1].toInt())); b.writeBytes(int32Bytes(e[2].toInt())) }
                    b.toByteArray()
                }))
                // stco：每 chunk 一条偏移（顺序与 trackChunks 一致）
                val needCo64 = trackChunks.any { it.offset > 0xFFFFFFFFL }
                stbl.writeBytes(makeBox(if (needCo64) "co64" else "stco", run {
                    val b = ByteArrayOutputStream()
                    writeFullBoxHeader(b, 0, 0)
                    b.writeBytes(int32Bytes(trackChunks.size))
                    for (ch in trackChunks) {
                        if (needCo64) b.writeBytes(int64Bytes(ch.offset))
                        else b.writeBytes(int32Bytes(ch.offset.toInt()))
                    }
                    b.toByteArray()
                }))

                // Each level is wrapped in its parent box from the inside out, so every size
                // covers its finished children.
                minf.writeBytes(makeBox("stbl", stbl.toByteArray()))
                mdia.writeBytes(makeBox("minf", minf.toByteArray()))
                trak.writeBytes(makeBox("mdia", mdia.toByteArray()))
                moov.writeBytes(makeBox("trak", trak.toByteArray()))
            }
            return makeBox("moov", moov.toByteArray())
        }

        /** 一个 chunk = 同轨 1s 左右的连续采样；写 stbl 用 (sampleCount, byteSize, offset, seconds)。 */
        class Chunk(val track: Int, val startSample: Int, val count: Int, val bytes: Long, val seconds: Double) {
            /**
             * Absolute position of the chunk's first byte in the output; it stays 0 until
             * setChunkOffsets runs.
             */
            var offset = 0L
        }
    }

    // 身份矩阵：{0x10000,0,0, 0,0x10000,0, 0,0,0x40000000}
    private val IDENTITY_MATRIX: ByteArray = ByteArrayOutputStream().run {
        // Used for the mvhd every time, and for a tkhd when the source track gave no matrix.
        writeBytes(int32Bytes(0x00010000)); writeBytes(int32Bytes(0)); writeBytes(int32Bytes(0))
        writeBytes(int32Bytes(0)); writeBytes(int32Bytes(0x00010000)); writeBytes(int32Bytes(0))
        writeBytes(int32Bytes(0)); writeBytes(int32Bytes(0)); writeBytes(int32Bytes(0x40000000))
        toByteArray()
    }

    /** ISO-639-2/T 语言码 → mdhd 16-bit (3×5-bit，每字符减 0x60)。 */
    private fun encodeLanguage(iso639: String): Int = when {
        // Each letter becomes its code minus 0x60 in 5 bits; for example, "eng" gives (5 shl 10)
        // or (14 shl 5) or 7 = 0x15C7. Strings shorter than 3 characters get the fixed fallback
        // value.
        iso639.length < 3 -> 0x55C4 // "und"
        else -> (((iso639[0].code - 0x60 and 0x1f) shl 10) or
            ((iso639[1].code - 0x60 and 0x1f) shl 5) or
            (iso639[2].code - 0x60 and 0x1f))
    }

    /**
     * Reverses encodeLanguage: 0x15C7 splits into 5, 14 and 7, which plus 0x60 read back as "eng".
     */
    private fun readLanguage(buf: ByteArray, off: Int): String {
        val v = readU8(buf, off) shl 8 or readU8(buf, off + 1)
        val c0 = ((v shr 10) and 0x1f) + 0x60
        val c1 = ((v shr 5) and 0x1f) + 0x60
        val c2 = (v and 0x1f) + 0x60
        return "${c0.toChar()}${c1.toChar()}${c2.toChar()}"
    }

    /**
     * Always writes a 32-bit size of 8 plus the payload, never a largesize, so any box built here
     * must fit in 32 bits.
     */
    private fun makeBox(type: String, payload: ByteArray): ByteArray =
        ByteArrayOutputStream().apply {
            writeBytes(int32Bytes(8 + payload.size))
            writeBytes(type.toByteArray(Charsets.US_ASCII))
            writeBytes(payload)
        }.toByteArray()

    /**
     * Writes one version byte, then the 24-bit flags in big-endian order.
     */
    private fun writeFullBoxHeader(out: ByteArrayOutputStream, version: Int, flags: Int) {
        out.write(version)
        out.write((flags ushr 16) and 0xFF)
        out.write((flags ushr 8) and 0xFF)
        out.write(flags and 0xFF)
    }

    /**
     * Big-endian encoders that keep only the low 16, 32 or 64 bits of the value.
     */
    private fun uint16Bytes(v: Int) = byteArrayOf((v ushr 8).toByte(), v.toByte())
    private fun int32Bytes(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    private fun int64Bytes(v: Long) = ByteArray(8) { i -> (v ushr (56 - 8 * i)).toByte() }

    // ===== 大端无符号读取 =====
    private fun readU8(buf: ByteArray, i: Int): Int = buf[i].toInt() and 0xFF
    /**
     * Assembles four bytes big-endian into a non-negative Long.
     */
    private fun readU32(buf: ByteArray, i: Int): Long =
        (readU8(buf, i).toLong() shl 24) or (readU8(buf, i + 1).toLong() shl 16) or
            (readU8(buf, i + 2).toLong() shl 8) or readU8(buf, i + 3).toLong()
    /**
     * Reinterprets the same 32 bits as a signed Int, so 0xFFFFFFFF reads as -1.
     */
    private fun readInt32(buf: ByteArray, i: Int) = readU32(buf, i).toInt()
    /**
     * The high word comes first, as in every 64-bit box field read here.
     */
    private fun readU64(buf: ByteArray, i: Int) = (readU32(buf, i) shl 32) or readU32(buf, i + 4)

}
