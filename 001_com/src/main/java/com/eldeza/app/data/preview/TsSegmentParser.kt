/*
 * Splits one complete MPEG-TS buffer into 188-byte packets, reads the PAT to find the PMT PID, and
 * reads the PMT to pick the first H.264 and AAC elementary PIDs. Payload bytes of each stream
 * build up in a buffer until the next payload-unit-start packet flushes them. Video PES data is
 * split at Annex-B start codes and re-packed with 4-byte length prefixes, keeping the first SPS
 * and PPS. Audio PES data is scanned for ADTS frames, and an unfinished tail is carried into the
 * next audio PES. All state is local to parse(), so each call rescans data from offset 0.
 */
package com.eldeza.app.data.preview

import com.eldeza.app.util.Log

/**
 * 独立 MPEG-TS 分段解析器。
 *
 * 输入: 一段完整的 TS 数据 (一个 HLS segment)
 * 输出: H.264 视频 NAL 单元 + SPS/PPS + AAC 音频帧 + PTS/DTS
 *
 * 支持的子集:
 * - PAT → PMT → 媒体流定位
 * - H.264 (stream_type 0x1B)
 * - AAC ADTS (stream_type 0x0F)
 */
class TsSegmentParser(private val data: ByteArray) {

    // ---- 公开结果 ----

    class VideoAu(
        val avccPayload: ByteArray, // AVCC 格式 (4-byte length + NAL)
        val pts: Long,
        val dts: Long,
        val keyframe: Boolean,
    )

    /**
     * Holds one ADTS frame body with its 7- or 9-byte header removed; no timestamp is kept for
     * audio.
     */
    class AudioAu(val rawAac: ByteArray)
    /**
     * Width and height stay 0 when no SPS was seen or SPS parsing threw; sampleRate and channels
     * come from the first ADTS frame decoded.
     */
    class Result(
        val hasVideo: Boolean,
        val hasAudio: Boolean,
        val sps: ByteArray?,
        val pps: ByteArray?,
        val width: Int,
        val height: Int,
        val sampleRate: Int,
        val channels: Int,
        val videos: List<VideoAu>,
        val audios: List<AudioAu>,
    )

    // ---- 入口 ----

    fun parse(): Result {
        /**
         * -1 means not yet known; since a 13-bit PID is never negative, the matching branches
         * below cannot fire until a table sets these.
         */
        var pmtPid = -1
        var vPid = -1
        var aPid = -1

        var vPesBuf = BytePacketBuffer()
        var aPesBuf = BytePacketBuffer()
        /**
         * A null header means no valid PES start belongs to the buffered bytes, so a flush
         * discards them, e.g. data before the first payload-unit-start packet.
         */
        var vHeader: PesHeader? = null
        var aHeader: PesHeader? = null
        var pendingAac = ByteArray(0)  // 跨 PES 的 ADTS 碎片缓冲

        val videos = mutableListOf<VideoAu>()
        val audios = mutableListOf<AudioAu>()
        var sps: ByteArray? = null
        var pps: ByteArray? = null
        var width = 0; var height = 0
        var sampleRate = 0; var channels = 0

        fun flushVideo() {
            // Each flush resets the buffer and header before decoding, so the next PES starts
            // clean even when this one yields nothing.
            val h = vHeader ?: run { vPesBuf = BytePacketBuffer(); return }
            val buf = vPesBuf.toByteArray(); vPesBuf = BytePacketBuffer(); vHeader = null
            if (buf.isEmpty()) return

            val avcc = splitAnnexB(buf)
            if (avcc.nals.isEmpty()) return

            for (nal in avcc.nals) {
                // The NAL type is the low 5 bits of the first byte; later SPS/PPS NALs are ignored
                // once one is stored.
                when (nal[0].toInt() and 0x1F) {
                    7 -> if (sps == null) {
                        sps = nal
                        try {
                            val dims = SpsParser.dimensions(nal)
                            width = dims.first; height = dims.second
                        } catch (e: Throwable) { Log.w(TAG, "SPS 解析失败: ${e.message}") }
                    }
                    8 -> if (pps == null) pps = nal
                }
            }

            // One VideoAu is emitted per PES, with every NAL (SPS/PPS included) in its payload;
            // keyframe is true when any NAL is type 5.
            videos.add(VideoAu(avcc.payload, h.pts, h.dts, avcc.hasIdr))
        }

        fun flushAudio() {
            if (aHeader == null) {
                aPesBuf = BytePacketBuffer(); return
            }
            val buf = aPesBuf.toByteArray(); aPesBuf = BytePacketBuffer(); aHeader = null

            // 将碎片缓冲区与当前数据合并
            val input = if (pendingAac.isEmpty()) buf else pendingAac + buf
            pendingAac = ByteArray(0)

            var pos = 0
            // The loop needs a full 7-byte header; a null frame, including one whose declared
            // length runs past the end of input, stops the scan with pos left at that frame's
            // start.
            while (pos + 7 <= input.size) {
                if (!isAdtsSyncAt(input, pos)) { pos++; continue }
                val frame = parseAdtsFrame(input, pos) ?: break
                if (sampleRate == 0) { sampleRate = frame.sampleRate; channels = frame.channels }
                audios.add(AudioAu(frame.rawAac))
                pos += frame.totalLength
            }
            // 保存尾部碎片 (帧头刚好在缓冲区末尾，等下一 PES 补齐)
            if (pos < input.size && input.size - pos <= MAX_AUDIO_CARRY) {
                pendingAac = input.copyOfRange(pos, input.size)
            }
        }

        // ---- 逐 TS 包处理 ----
        var off = 0
        /**
         * A missing 0x47 sync byte triggers a search for the next one within two packet lengths;
         * if none is found, parsing stops there.
         */
        while (off + TS_PACKET_SIZE <= data.size) {
            if (data[off] != TS_SYNC) {
                val next = (off + 1 until minOf(off + TS_PACKET_SIZE * 2, data.size))
                    .firstOrNull { data[it] == TS_SYNC } ?: break
                off = next
                if (off + TS_PACKET_SIZE > data.size) break
            }

            val b1 = data[off + 1].toInt()
            val b2 = data[off + 2].toInt()
            val b3 = data[off + 3].toInt()

            // For example b1=0x41 and b2=0x00 give PUSI=true and PID=0x100 (256); afc is bits 4-5
            // of byte 3.
            val pusi = (b1 and 0x40) != 0
            val pid = ((b1 and 0x1F) shl 8) or (b2 and 0xFF)
            val afc = (b3 shr 4) and 3

            var payloadStart = off + 4
            // Adaptation field present: skip its length byte plus that many bytes, e.g. length 7
            // moves the payload start from off+4 to off+12.
            if (afc and 2 != 0) {
                payloadStart += 1 + (data[payloadStart].toInt() and 0xFF)
            }

            // Skips packets with no payload flag and packets whose adaptation field fills all 188
            // bytes.
            if (afc and 1 == 0 || payloadStart >= off + TS_PACKET_SIZE) {
                off += TS_PACKET_SIZE
                continue
            }

            when {
                // ---- PAT ----
                pid == 0 -> {
                    if (pusi) {
                        // A PAT that fails to parse keeps the previously found PMT PID.
                        pmtPid = parsePatPmtPid(data, payloadStart) ?: pmtPid
                    }
                }
                // ---- PMT ----
                pid == pmtPid -> {
                    // Only the first video and audio PIDs ever found are kept, even if later PMTs
                    // list others.
                    if (pusi && pmtPid >= 0) {
                        val (vs, as2) = parsePmtStreams(data, payloadStart)
                        if (vs >= 0 && vPid < 0) vPid = vs
                        if (as2 >= 0 && aPid < 0) aPid = as2
                    }
                }
                // ---- 视频流 ----
                pid == vPid -> {
                    if (pusi) {
                        flushVideo()
                        vHeader = parsePesHeader(data, payloadStart)
                    }
                    // Only the packet that starts a PES holds the PES header, so skip is nonzero
                    // there and 0 on continuation packets.
                    val skip = pesPayloadOffset(data, payloadStart, pusi)
                    vPesBuf.write(data, payloadStart + skip, off + TS_PACKET_SIZE - (payloadStart + skip))
                }
                // ---- 音频流 ----
                pid == aPid -> {
                    if (pusi) {
                        flushAudio()
                        aHeader = parsePesHeader(data, payloadStart)
                    }
                    val skip = pesPayloadOffset(data, payloadStart, pusi)
                    aPesBuf.write(data, payloadStart + skip, off + TS_PACKET_SIZE - (payloadStart + skip))
                }
            }

            off += TS_PACKET_SIZE
        }

        // 清空剩余缓冲区
        flushVideo(); flushAudio()

        return Result(
            hasVideo = vPid >= 0 && videos.isNotEmpty(),
            hasAudio = aPid >= 0 && audios.isNotEmpty(),
            sps = sps, pps = pps,
            width = width, height = height,
            sampleRate = sampleRate, channels = channels,
            videos = videos, audios = audios,
        )
    }

    // ---- PAT 解析 ----

    private fun parsePatPmtPid(bs: ByteArray, i: Int): Int? {
        // The pointer byte moves past stuffing to the table; table_id must be 0. The section end
        // drops the 4-byte CRC, and program entries start 8 bytes into the section.
        val pointer = bs[i].toInt() and 0xFF
        val tableOff = i + 1 + pointer
        if (tableOff + 12 > bs.size || bs[tableOff].toInt() != 0) return null

        val sectionLen = ((bs[tableOff + 1].toInt() and 0x0F) shl 8) or (bs[tableOff + 2].toInt() and 0xFF)
        val end = (tableOff + 3 + sectionLen - 4).coerceAtMost(bs.size)
        var j = tableOff + 8

        while (j + 4 <= end) {
            val pn = ((bs[j].toInt() and 0xFF) shl 8) or (bs[j + 1].toInt() and 0xFF)
            val pmtPid = ((bs[j + 2].toInt() and 0x1F) shl 8) or (bs[j + 3].toInt() and 0xFF)
            // Program number 0 is skipped; the first non-zero program's 13-bit PID is returned.
            if (pn != 0) return pmtPid
            j += 4
        }
        return null
    }

    // ---- PMT 解析 ----

    private fun parsePmtStreams(bs: ByteArray, i: Int): Pair<Int, Int> {
        // Needs table_id 0x02; program_info_length at bytes 10-11 is skipped before the 5-byte
        // stream entries, each followed by its ES info bytes.
        val pointer = bs[i].toInt() and 0xFF
        val tableOff = i + 1 + pointer
        if (tableOff + 12 > bs.size || bs[tableOff].toInt() != 0x02) return -1 to -1

        val sectionLen = ((bs[tableOff + 1].toInt() and 0x0F) shl 8) or (bs[tableOff + 2].toInt() and 0xFF)
        val infoLen = ((bs[tableOff + 10].toInt() and 0x0F) shl 8) or (bs[tableOff + 11].toInt() and 0xFF)
        var j = tableOff + 12 + infoLen
        val end = (tableOff + 3 + sectionLen - 4).coerceAtMost(bs.size)

        var vidPid = -1; var audPid = -1

        while (j + 5 <= end) {
            val streamType = bs[j].toInt() and 0xFF
            val elementaryPid = ((bs[j + 1].toInt() and 0x1F) shl 8) or (bs[j + 2].toInt() and 0xFF)
            val esInfoLen = ((bs[j + 3].toInt() and 0x0F) shl 8) or (bs[j + 4].toInt() and 0xFF)

            when (streamType) {
                STREAM_TYPE_H264 -> if (vidPid < 0) vidPid = elementaryPid
                STREAM_TYPE_AAC -> if (audPid < 0) audPid = elementaryPid
                // HEVC tracks are only logged and never selected.
                STREAM_TYPE_HEVC -> Log.w(TAG, "HLS 流是 HEVC，JavaFX 不支持，跳过视频轨")
            }
            j += 5 + esInfoLen
        }
        return vidPid to audPid
    }

    // ---- PES 头解析 ----

    private class PesHeader(val pts: Long, val dts: Long, val headerLength: Int)

    /**
     * Builds a 33-bit timestamp from 3+8+7+8+7 bits across 5 bytes; each shr 1 drops a marker bit.
     */
    private fun parseTimestamp(bs: ByteArray, i: Int): Long {
        return ((bs[i].toLong() shr 1) and 7 shl 30) or
            ((bs[i + 1].toLong() and 0xFF) shl 22) or
            ((bs[i + 2].toLong() shr 1) and 0x7F shl 15) or
            ((bs[i + 3].toLong() and 0xFF) shl 7) or
            ((bs[i + 4].toLong() shr 1) and 0x7F)
    }

    /**
     * Requires the 00 00 01 prefix; otherwise null, which makes the next flush discard this PES.
     */
    private fun parsePesHeader(bs: ByteArray, i: Int): PesHeader? {
        if (i + 9 > bs.size) return null
        if (bs[i].toInt() != 0 || bs[i + 1].toInt() != 0 || bs[i + 2].toInt() != 1) return null

        val pesHeaderLen = bs[i + 8].toInt() and 0xFF
        val ptsDtsFlags = bs[i + 7].toInt() and 0xFF

        var pts = 0L; var dts = 0L
        // Flag 0x80 marks a PTS and 0x40 a DTS; a missing DTS copies the PTS, and a missing PTS
        // leaves 0.
        if ((ptsDtsFlags and 0x80) != 0 && i + 14 <= bs.size) pts = parseTimestamp(bs, i + 9)
        if ((ptsDtsFlags and 0x40) != 0 && i + 19 <= bs.size) dts = parseTimestamp(bs, i + 14)
        else dts = pts

        return PesHeader(pts, dts, pesHeaderLen)
    }

    private fun pesPayloadOffset(bs: ByteArray, i: Int, pusi: Boolean): Int {
        if (!pusi) return 0
        if (i + 9 > bs.size) return 0
        // Payload begins after the 9 fixed header bytes plus the header-data length, e.g. 10 bytes
        // of PTS+DTS gives an offset of 19.
        return 9 + (bs[i + 8].toInt() and 0xFF)
    }

    // ---- Annex-B → AVCC 转换 ----

    private class AvccResult(
        val nals: List<ByteArray>,
        val payload: ByteArray,
        val hasIdr: Boolean,
    )

    /**
     * Records where each 00 00 01 or 00 00 00 01 start code begins, then advances past it so its
     * bytes are not matched again.
     */
    private fun splitAnnexB(bs: ByteArray): AvccResult {
        val starts = mutableListOf<Int>()
        var i = 0
        while (i + 3 <= bs.size) {
            val isStart3 = bs[i].toInt() == 0 && bs[i + 1].toInt() == 0 && bs[i + 2].toInt() == 1
            val isStart4 = bs[i].toInt() == 0 && bs[i + 1].toInt() == 0 &&
                i + 3 < bs.size && bs[i + 2].toInt() == 0 && bs[i + 3].toInt() == 1
            if (isStart3 || isStart4) {
                starts += i
                i += if (bs[i + 2].toInt() == 1) 3 else 4
            } else {
                i++
            }
        }
        if (starts.isEmpty()) return AvccResult(emptyList(), ByteArray(0), false)

        val nals = mutableListOf<ByteArray>()
        for (idx in starts.indices) {
            // The NAL begins after the 3- or 4-byte code and ends where the next code begins.
            val start = starts[idx] + (if (bs[starts[idx] + 2].toInt() == 1) 3 else 4)
            val end = if (idx + 1 < starts.size) starts[idx + 1] else bs.size
            var trimmedEnd = end
            // Trailing zero bytes are trimmed, and a NAL left empty is dropped.
            while (trimmedEnd > start && bs[trimmedEnd - 1].toInt() == 0) trimmedEnd--
            if (trimmedEnd > start) nals += bs.copyOfRange(start, trimmedEnd)
        }

        val hasIdr = nals.any { (it[0].toInt() and 0x1F) == 5 }
        /**
         * Each NAL gets a 4-byte big-endian length, e.g. a 300-byte NAL is prefixed 00 00 01 2C.
         */
        val out = ByteArray(nals.sumOf { 4 + it.size })
        var o = 0
        for (nal in nals) {
            out[o++] = (nal.size shr 24).toByte()
            out[o++] = (nal.size shr 16).toByte()
            out[o++] = (nal.size shr 8).toByte()
            out[o++] = nal.size.toByte()
            System.arraycopy(nal, 0, out, o, nal.size)
            o += nal.size
        }
        return AvccResult(nals, out, hasIdr)
    }

    // ---- AAC ADTS 帧解析 ----

    private class AdtsFrame(val rawAac: ByteArray, val totalLength: Int, val sampleRate: Int, val channels: Int)

    /**
     * Reads the 12-bit sync word, protection_absent, a 4-bit sampling index, a 3-bit channel
     * config spanning bytes 2-3, and a 13-bit frame length that includes the header. E.g. length
     * 371 with no CRC gives a 364-byte body, and the next frame is 371 bytes on.
     */
    private fun parseAdtsFrame(bs: ByteArray, i: Int): AdtsFrame? {
        if (i + 7 > bs.size) return null
        if ((bs[i].toInt() and 0xFF) != 0xFF || (bs[i + 1].toInt() and 0xF0) != 0xF0) return null
        val protectionAbsent = bs[i + 1].toInt() and 0x01
        val samplingIndex = (bs[i + 2].toInt() shr 2) and 0x0F
        val channelConfig = ((bs[i + 2].toInt() and 0x01) shl 2) or ((bs[i + 3].toInt() shr 6) and 0x03)
        val frameLength = ((bs[i + 3].toInt() and 0x03) shl 11) or
            ((bs[i + 4].toInt() and 0xFF) shl 3) or ((bs[i + 5].toInt() shr 5) and 0x07)
        if (frameLength <= 0 || i + frameLength > bs.size) return null
        val headerLen = if (protectionAbsent == 1) 7 else 9
        if (frameLength <= headerLen) return null
        return AdtsFrame(
            rawAac = bs.copyOfRange(i + headerLen, i + frameLength),
            totalLength = frameLength,
            sampleRate = ADTS_SAMPLE_RATES.getOrElse(samplingIndex) { 0 },
            channels = channelConfig,
        )
    }

    /**
     * Callers only check at positions with at least 7 bytes left, so i+1 is always in range.
     */
    private fun isAdtsSyncAt(bs: ByteArray, i: Int): Boolean =
        (bs[i].toInt() and 0xFF) == 0xFF && (bs[i + 1].toInt() and 0xF0) == 0xF0

    // ---- BytePacketBuffer (线性 ByteArrayOutputStream 替代) ----

    private class BytePacketBuffer {
        /**
         * Grows to at least double the capacity: 60000 bytes held plus a 10000-byte write exceeds
         * 65536, so capacity becomes 131072.
         */
        private var buf = ByteArray(64 * 1024)
        private var size = 0

        fun write(data: ByteArray, offset: Int, length: Int) {
            if (length <= 0) return
            if (size + length > buf.size) {
                buf = buf.copyOf(maxOf(buf.size * 2, size + length))
            }
            System.arraycopy(data, offset, buf, size, length)
            size += length
        }

        /**
         * Returns a copy trimmed to the written size, so the buffer can be replaced without
         * affecting the result.
         */
        fun toByteArray(): ByteArray = buf.copyOf(size)
    }

    companion object {
        private const val TAG = "YunX-TsParse"
        private const val TS_PACKET_SIZE = 188
        private const val TS_SYNC: Byte = 0x47

        private const val STREAM_TYPE_H264 = 0x1B
        private const val STREAM_TYPE_HEVC = 0x24
        private const val STREAM_TYPE_AAC = 0x0F

        private const val MAX_AUDIO_CARRY = 64 * 1024

        /**
         * Indexed by the ADTS sampling_frequency_index.
         */
        private val ADTS_SAMPLE_RATES = intArrayOf(
            96000, 88200, 64000, 48000, 44100, 32000,
            24000, 22050, 16000, 12000, 11025, 8000, 7350,
        )
    }
}
