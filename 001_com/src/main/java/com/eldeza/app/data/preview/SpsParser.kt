/*
 * Extracts the cropped picture width and height from an H.264 sequence parameter set NAL unit.
 * dimensions strips the one-byte header and emulation-prevention bytes to get the RBSP. parseSps
 * then walks the fields in stream order with a big-endian BitReader. Every field before the size
 * fields is read and discarded, because they are variable-length and must be consumed to keep the
 * bit position right.
 */
package com.eldeza.app.data.preview

/**
 * 从 H.264 SPS（序列参数集）NAL 解析视频分辨率。
 */
object SpsParser {
    private val HIGH_PROFILES = setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)

    fun dimensions(sps: ByteArray): Pair<Int, Int> {
        val rbsp = ArrayList<Byte>(sps.size)
        var zeros = 0
        for (i in 1 until sps.size) { // 跳过 NALU header
            val b = sps[i]
            // After two zero bytes a 0x03 is dropped and the zero count reset, so 00 00 03 01
            // becomes 00 00 01.
            if (zeros == 2 && b == 0x03.toByte()) { zeros = 0; continue } // 移除防竞争字节
            zeros = if (b.toInt() == 0) zeros + 1 else 0
            rbsp.add(b)
        }
        return parseSps(BitReader(rbsp.toByteArray()))
    }

    private fun parseSps(r: BitReader): Pair<Int, Int> {
        val profile = r.u8()
        r.u8() // constraint flags
        r.u8() // level
        r.ue()   // seq_parameter_set_id

        var chromaFormatIdc = 1
        var separateColorPlaneFlag = 0
        // Only these profile values carry chroma format, bit depth and scaling matrix fields.
        // Other profiles keep 4:2:0 (chromaFormatIdc 1).
        if (profile in HIGH_PROFILES) {
            chromaFormatIdc = r.ue()
            if (chromaFormatIdc == 3) separateColorPlaneFlag = r.u1()
            r.ue() // bit_depth_luma_minus8
            r.ue() // bit_depth_chroma_minus8
            r.u1() // qpprime flag
            if (r.u1() == 1) { // scaling matrix present
                // 4:4:4 has 12 lists and the other formats 8. The first six are 4x4 lists with 16
                // entries, the rest 8x8 with 64.
                val lists = if (chromaFormatIdc != 3) 8 else 12
                repeat(lists) { i -> if (r.u1() == 1) parseScalingList(r, if (i < 6) 16 else 64) }
            }
        }

        r.ue() // log2_max_frame_num_minus4
        val pocType = r.ue()
        // Any other type, such as 2, has no extra fields here and reads nothing.
        when (pocType) {
            0 -> r.ue() // log2_max_pic_order_cnt_lsb_minus4
            1 -> {
                r.u1(); r.se(); r.se()
                val cycle = r.ue(); repeat(cycle) { r.se() }
            }
        }
        r.ue() // max_num_ref_frames
        r.u1() // gaps_in_frame_num_allowed

        // Adds one because the stream stores width and height minus one, in macroblocks and map
        // units.
        val picWidthMbs = r.ue() + 1
        val picHeightMapUnits = r.ue() + 1
        val frameMbsOnly = r.u1()
        if (frameMbsOnly == 0) r.u1() // mb_adaptive_frame_field
        r.u1() // direct_8x8_inference

        var l = 0; var rr = 0; var t = 0; var b = 0
        if (r.u1() == 1) { l = r.ue(); rr = r.ue(); t = r.ue(); b = r.ue() }

        val subW = if (chromaFormatIdc == 0 || chromaFormatIdc == 3 || separateColorPlaneFlag == 1) 1 else 2
        val subH = if (chromaFormatIdc == 0 || chromaFormatIdc == 2 || chromaFormatIdc == 3 || separateColorPlaneFlag == 1) 1 else 2
        // Example, progressive 4:2:0 with 120 width MBs, 68 map units and bottom crop 4: width
        // 120*16 = 1920, height 68*16 - 4*2 = 1080.
        val width = picWidthMbs * 16 - (l + rr) * subW
        // Without frame_mbs_only each map unit spans two macroblock rows, so the height doubles,
        // and so does the vertical crop unit.
        val mapUnitHeight = picHeightMapUnits * 16 * (2 - frameMbsOnly)
        val height = mapUnitHeight - (t + b) * (subH * (2 - frameMbsOnly))
        return width to height
    }

    /** 跳过 scaling list（rbsp_scaling_list），仅为了让后续字段位对齐 */
    private fun parseScalingList(r: BitReader, size: Int) {
        var lastScale = 8
        var nextScale = 8
        repeat(size) {
            // Once nextScale reaches 0 no more deltas are read and the rest of the list repeats
            // lastScale, so the bits consumed depend on the values.
            if (nextScale != 0) nextScale = (lastScale + r.se() + 256) % 256
            lastScale = if (nextScale == 0) lastScale else nextScale
        }
    }

    /** 哥伦布编码 Exp-Golomb 大端位读取器 */
    private class BitReader(private val data: ByteArray) {
        private var bitPos = 0

        fun u1(): Int {
            val byteIndex = bitPos / 8
            // Reading past the end yields 0 bits instead of throwing.
            if (byteIndex >= data.size) return 0
            val bit = (data[byteIndex].toInt() shr (7 - bitPos % 8)) and 1
            bitPos++
            return bit
        }

        fun bits(count: Int): Long { var v = 0L; repeat(count) { v = (v shl 1) or u1().toLong() }; return v }
        fun u8(): Int = bits(8).toInt()

        /** 无符号指数哥伦布编码（前导零最多计 32 个） */
        fun ue(): Int {
            var leadingZeros = 0
            // Counts zero bits up to and including the terminating 1, capped at 32 zeros.
            while (u1() == 0 && leadingZeros < 32) leadingZeros++
            if (leadingZeros == 0) return 0
            // The value is 2^n - 1 plus the next n bits. For example, 00101 gives n=2 and bits 01,
            // so 3 + 1 = 4.
            return ((1L shl leadingZeros) - 1 + bits(leadingZeros)).toInt()
        }

        /** 有符号指数哥伦布编码 */
        fun se(): Int { val ue = ue(); return if (ue % 2 == 0) -(ue / 2) else (ue + 1) / 2 }
    }
}
