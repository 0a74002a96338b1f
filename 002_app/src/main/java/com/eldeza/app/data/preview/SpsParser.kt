/*
 * Reads the luma width and height after frame cropping from an H.264 SPS NAL unit. dimensions
 * first copies the bytes after the one-byte header, dropping emulation-prevention bytes. It then
 * walks the fields in order with a private bit reader, keeping only the values that affect size.
 * Because the reader returns 0 bits past the end, truncated input yields numbers rather than an
 * exception.
 */
package com.eldeza.app.data.preview

/**
 * H.264 SPS 最小解析：只抽取“裁剪后”的编码分辨率。
 *
 * 跳过首字节 NAL 头后剔除 emulation prevention 字节（0x00 0x00 0x03 -> 0x00 0x00），
 * 再按 Exp-Golomb 位流逐字段跳读到 pic_width/height 段。
 */
object SpsParser {

    fun dimensions(sps: ByteArray): Pair<Int, Int> {
        val rbsp = ArrayList<Byte>(sps.size)
        // Starts at index 1 to skip the NAL header. zeros counts consecutive zero bytes kept so
        // far; a 0x03 after two zeros is dropped and the count resets. For example, 00 00 03 01
        // becomes 00 00 01.
        var i = 1
        var zeros = 0
        while (i < sps.size) {
            val b = sps[i]
            if (zeros == 2 && b == 0x03.toByte()) {
                zeros = 0
                i++
                continue
            }
            zeros = if (b == 0.toByte()) zeros + 1 else 0
            rbsp.add(b)
            i++
        }

        val bits = BitReader(rbsp.toByteArray())
        val profileIdc = bits.readByte()
        bits.readByte() // constraint flags
        bits.readByte() // level_idc
        bits.readUnsignedExpGolomb() // seq_parameter_set_id

        var chromaFormatIdc = 1
        var separateColourPlane = 0
        // Only these profile ids carry the chroma format, bit depth and scaling-matrix fields.
        // Every other profile keeps the 4:2:0 default (chroma_format_idc 1).
        if (profileIdc in HIGH_PROFILES) {
            chromaFormatIdc = bits.readUnsignedExpGolomb()
            if (chromaFormatIdc == 3) {
                separateColourPlane = bits.readBit()
            }
            bits.readUnsignedExpGolomb() // bit_depth_luma_minus8
            bits.readUnsignedExpGolomb() // bit_depth_chroma_minus8
            bits.readBit() // qpprime
            if (bits.readBit() == 1) { // seq_scaling_matrix_present
                // 4:4:4 signals 12 lists instead of 8. The first six are 4x4 lists with 16
                // coefficients; the rest are 8x8 lists with 64.
                val count = if (chromaFormatIdc != 3) 8 else 12
                repeat(count) { idx ->
                    if (bits.readBit() == 1) {
                        skipScalingList(bits, if (idx < 6) 16 else 64)
                    }
                }
            }
        }

        bits.readUnsignedExpGolomb() // log2_max_frame_num
        val picOrderCntType = bits.readUnsignedExpGolomb()
        if (picOrderCntType == 0) {
            bits.readUnsignedExpGolomb()
        } else if (picOrderCntType == 1) {
            bits.readBit()
            bits.readSignedExpGolomb()
            bits.readSignedExpGolomb()
            // num_ref_frames_in_pic_order_cnt_cycle 取值范围为 0..255
            val refFramesInCycle = bits.readUnsignedExpGolomb().coerceIn(0, MAX_REF_FRAMES_IN_POC_CYCLE)
            repeat(refFramesInCycle) { bits.readSignedExpGolomb() }
        }
        bits.readUnsignedExpGolomb() // max_num_ref_frames
        bits.readBit() // gaps in frame_num

        // Both sizes are coded minus one. Height is in map units, which are doubled below when
        // frame_mbs_only is 0.
        val picWidthInMbs = bits.readUnsignedExpGolomb() + 1
        val picHeightInMapUnits = bits.readUnsignedExpGolomb() + 1
        val frameMbsOnly = bits.readBit()
        if (frameMbsOnly == 0) {
            bits.readBit() // mb_adaptive_frame_field
        }
        bits.readBit() // direct_8x8

        var cropLeft = 0
        var cropRight = 0
        var cropTop = 0
        var cropBottom = 0
        if (bits.readBit() == 1) { // frame_cropping
            cropLeft = bits.readUnsignedExpGolomb()
            cropRight = bits.readUnsignedExpGolomb()
            cropTop = bits.readUnsignedExpGolomb()
            cropBottom = bits.readUnsignedExpGolomb()
        }

        // For example, 1920x1080 progressive 4:2:0 has 120 macroblocks across, 68 map units down
        // and crop_bottom 4. That gives width 120*16 = 1920 and height 68*16 - 4*2 = 1080.
        val subWidthC = if (chromaFormatIdc != 0 && chromaFormatIdc != 3 && separateColourPlane != 1) 2 else 1
        val subHeightC = if (chromaFormatIdc == 1 && separateColourPlane != 1) 2 else 1
        val cropUnitX = subWidthC
        val cropUnitY = subHeightC * (2 - frameMbsOnly)

        val width = picWidthInMbs * 16 - (cropLeft + cropRight) * cropUnitX
        val height = (2 - frameMbsOnly) * picHeightInMapUnits * 16 - (cropTop + cropBottom) * cropUnitY
        return width to height
    }

    /**
     * Reads the deltas only to advance the reader and discards the values. Once nextScale reaches
     * 0, no further bits are read for the list.
     */
    private fun skipScalingList(bits: BitReader, size: Int) {
        var lastScale = 8
        var nextScale = 8
        repeat(size) {
            if (nextScale != 0) {
                val delta = bits.readSignedExpGolomb()
                nextScale = (lastScale + delta + 256) % 256
            }
            lastScale = if (nextScale == 0) lastScale else nextScale
        }
    }

    private val HIGH_PROFILES = setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)

    private const val MAX_REF_FRAMES_IN_POC_CYCLE = 255

    private class BitReader(private val data: ByteArray) {
        private var bitPos = 0

        fun readBit(): Int {
            val byteIndex = bitPos / 8
            if (byteIndex >= data.size) return 0
            val bit = (data[byteIndex].toInt() shr (7 - bitPos % 8)) and 1
            bitPos++
            return bit
        }

        fun bits(count: Int): Long {
            var value = 0L
            repeat(count) { value = (value shl 1) or readBit().toLong() }
            return value
        }

        fun readByte(): Int = bits(8).toInt()

        fun readUnsignedExpGolomb(): Int {
            var zeros = 0
            // Counts leading zeros (the loop also consumes the terminating 1), then reads that
            // many suffix bits. The result is 2^zeros - 1 + suffix; for example, 00101 gives zeros
            // 2, suffix 1 and value 4. The 32 cap stops an endless loop past the end of data,
            // where readBit keeps returning 0.
            while (readBit() == 0 && zeros < 32) zeros++
            if (zeros == 0) return 0
            return ((1L shl zeros) - 1 + bits(zeros)).toInt()
        }

        fun readSignedExpGolomb(): Int {
            val k = readUnsignedExpGolomb()
            // Maps codes 1, 2, 3, 4 to 1, -1, 2, -2; code 0 stays 0.
            return if (k % 2 == 0) -(k / 2) else (k + 1) / 2
        }
    }
}
