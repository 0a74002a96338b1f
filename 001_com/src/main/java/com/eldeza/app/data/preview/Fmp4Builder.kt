/*
 * Builds fragmented MP4 byte streams that carry one H.264 video track and one AAC audio track.
 * initSegment writes ftyp and moov once, with track headers, codec configuration and empty sample
 * tables, because all sample data comes later in fragments. fragment then emits moof+mdat pairs
 * whose trun boxes list each sample's duration, size, flags and composition offset. Every box goes
 * through box(), which runs a ByteWriter block and prefixes the 8-byte size and type header. A
 * player needs the init segment first, since fragments refer to the track IDs and defaults
 * declared in moov.
 */
package com.eldeza.app.data.preview

import java.io.ByteArrayOutputStream

/**
 * When hasVideo is set, sps must hold at least four bytes, because the avcC box copies bytes 1 to
 * 3. A durationMs of 0 leaves the movie, track and media durations at zero and drops the mehd box.
 */
internal class Fmp4Builder(
    private val width: Int,
    private val height: Int,
    private val sps: ByteArray,
    private val pps: ByteArray,
    private val sampleRate: Int,
    private val channels: Int,
    val hasVideo: Boolean,
    val hasAudio: Boolean,
    private val durationMs: Long = 0L,
) {
    /**
     * The track IDs are fixed, so mvhd's next track ID is 3 when there is audio and 2 otherwise.
     */
    private val videoTrackId = 1
    private val audioTrackId = 2

    /**
     * duration is in the track's timescale, which is 90000 for video and sampleRate for audio.
     * flags is copied into trun unchanged, and compositionOffset is signed.
     */
    class Sample(
        val data: ByteArray,
        val duration: Int,
        val flags: Int,
        val compositionOffset: Int,
    )

    fun initSegment(): ByteArray {
        return ByteArrayOutputStream().apply {
            write(ftyp())
            write(moov())
        }.toByteArray()
    }

    fun fragment(
        sequenceNumber: Int,
        videoDecodeTime: Long,
        videoSamples: List<Sample>,
        audioDecodeTime: Long,
        audioSamples: List<Sample>,
    ): ByteArray {
        // A fragment with no samples in either track fails here with IllegalArgumentException.
        require(videoSamples.isNotEmpty() || audioSamples.isNotEmpty())
        // The moof size does not depend on the offsets, so a first pass with zero offsets gives its length.
        val moofWithZeroOffsets = moof(
            sequenceNumber = sequenceNumber,
            videoDecodeTime = videoDecodeTime,
            videoSamples = videoSamples,
            audioDecodeTime = audioDecodeTime,
            audioSamples = audioSamples,
            videoDataOffset = 0,
            audioDataOffset = 0,
        )
        // Offsets count from the start of the moof because of the tfhd base flag. For example, a
        // 200-byte moof puts video data at 208, and 5000 bytes of video put audio at 5208.
        val videoDataOffset = moofWithZeroOffsets.size + MDAT_HEADER_SIZE
        val audioDataOffset = videoDataOffset + videoSamples.sumOf { it.data.size }
        val finalMoof = moof(
            sequenceNumber = sequenceNumber,
            videoDecodeTime = videoDecodeTime,
            videoSamples = videoSamples,
            audioDecodeTime = audioDecodeTime,
            audioSamples = audioSamples,
            videoDataOffset = videoDataOffset,
            audioDataOffset = audioDataOffset,
        )
        return ByteArrayOutputStream(finalMoof.size + MDAT_HEADER_SIZE + videoSamples.sumOf { it.data.size } + audioSamples.sumOf { it.data.size }).apply {
            write(finalMoof)
            write(ByteWriter().apply {
                // The mdat size includes its own 8-byte header. BOX_HEADER_SIZE is a Long, so the
                // sum reaches u32 as a Long.
                u32(BOX_HEADER_SIZE + videoSamples.sumOf { it.data.size } + audioSamples.sumOf { it.data.size })
                ascii("mdat")
            }.toByteArray())
            // Video is written before audio, which matches the order used for the two data
            // offsets.
            videoSamples.forEach { write(it.data) }
            audioSamples.forEach { write(it.data) }
        }.toByteArray()
    }

    private fun ftyp(): ByteArray = box("ftyp") {
        // The major brand is followed by minor version 0x200 and four compatible brands.
        ascii("isom"); u32(0x200); ascii("isom"); ascii("iso5"); ascii("avc1"); ascii("mp41")
    }

    private fun moov(): ByteArray = box("moov") {
        bytes(mvhd()); if (hasVideo) bytes(videoTrak()); if (hasAudio) bytes(audioTrak()); bytes(mvex())
    }

    private fun mvhd(): ByteArray = box("mvhd") {
        // Version 1 uses 64-bit zero creation and modification times. Rate 0x10000 is 1.0 and
        // volume 0x100 is 1.0, both in fixed point. The box ends with the next free track ID.
        fullBox(1, 0); u64(0); u64(0); u32(MOVIE_TIMESCALE.toLong()); u64(durationMs); u32(0x10000); u16(0x100); zeros(10); matrix(); zeros(24); u32(((if (hasAudio) audioTrackId else videoTrackId) + 1).toLong())
    }

    private fun videoTrak(): ByteArray = box("trak") {
        bytes(tkhd(videoTrackId, false))
        bytes(box("mdia") {
            // The media duration is rescaled from milliseconds to 90 kHz, for example 2500 ms
            // becomes 225000.
            bytes(mdhd(VIDEO_TIMESCALE, durationMs * VIDEO_TIMESCALE / MOVIE_TIMESCALE))
            bytes(hdlr("vide", "VideoHandler"))
            bytes(box("minf") {
                bytes(box("vmhd") { fullBox(0, 1); u16(0); u16(0); u16(0); u16(0) })
                bytes(dinf())
                bytes(box("stbl") {
                    bytes(videoStsd())
                    // All entry counts are zero, because the samples are described only by the
                    // trun boxes in fragments.
                    bytes(box("stts") { fullBox(0, 0); u32(0) })
                    bytes(box("stsc") { fullBox(0, 0); u32(0) })
                    bytes(box("stsz") { fullBox(0, 0); u32(0); u32(0) })
                    bytes(box("stco") { fullBox(0, 0); u32(0) })
                })
            })
        })
    }

    private fun audioTrak(): ByteArray = box("trak") {
        bytes(tkhd(audioTrackId, true))
        bytes(box("mdia") {
            // Audio uses its sample rate as timescale, for example 2500 ms at 44100 Hz becomes
            // 110250.
            bytes(mdhd(sampleRate, durationMs * sampleRate / MOVIE_TIMESCALE))
            bytes(hdlr("soun", "SoundHandler"))
            bytes(box("minf") {
                bytes(box("smhd") { fullBox(0, 0); u16(0); u16(0) })
                bytes(dinf())
                bytes(box("stbl") {
                    bytes(audioStsd())
                    bytes(box("stts") { fullBox(0, 0); u32(0) })
                    bytes(box("stsc") { fullBox(0, 0); u32(0) })
                    bytes(box("stsz") { fullBox(0, 0); u32(0); u32(0) })
                    bytes(box("stco") { fullBox(0, 0); u32(0) })
                })
            })
        })
    }

    private fun mvex(): ByteArray = box("mvex") {
        // mehd is written as version 0, so the duration is stored in 32 bits.
        if (durationMs > 0) bytes(box("mehd") { fullBox(0, 0); u32(durationMs) })
        if (hasVideo) bytes(trex(videoTrackId))
        if (hasAudio) bytes(trex(audioTrackId))
    }

    private fun trex(trackId: Int): ByteArray = box("trex") {
        // Sample description index is 1, with default duration, size and flags of zero. Each trun
        // gives explicit values.
        fullBox(0, 0); u32(trackId.toLong()); u32(1); u32(0); u32(0); u32(0)
    }

    private fun tkhd(trackId: Int, isAudio: Boolean): ByteArray = box("tkhd") {
        // Track flags 0x7 mark the track as enabled, in movie and in preview. Only the audio track
        // gets volume 0x100, and the size is stored in 16.16 fixed point.
        fullBox(1, 0x7); u64(0); u64(0); u32(trackId.toLong()); u32(0); u64(durationMs); zeros(8)
        u16(0); u16(0); u16(if (isAudio) 0x100 else 0); u16(0); matrix()
        u32((width shl 16).toLong()); u32((height shl 16).toLong())
    }

    private fun mdhd(timescale: Int, duration: Long): ByteArray = box("mdhd") {
        fullBox(1, 0); u64(0); u64(0); u32(timescale.toLong()); u64(duration); u16(0x55C4); u16(0)
    }

    private fun hdlr(handlerType: String, name: String): ByteArray = box("hdlr") {
        // The handler type follows a zero pre_defined field and 12 reserved bytes, and the name
        // ends with a null byte.
        fullBox(0, 0); u32(0); ascii(handlerType); zeros(12); ascii(name); u8(0)
    }

    private fun dinf(): ByteArray = box("dinf") {
        bytes(box("dref") {
            // One url entry with flag 1 means the media is in this same file.
            fullBox(0, 0); u32(1); bytes(box("url ") { fullBox(0, 1) })
        })
    }

    private fun videoStsd(): ByteArray = box("stsd") {
        // Resolutions are 72 dpi in 16.16 fixed point.
        fullBox(0, 0); u32(1); bytes(box("avc1") {
            // The fields are reserved bytes, data reference index 1, size, resolution, frame count
            // 1, a 32-byte empty compressor name, depth 24 and pre_defined -1.
            zeros(6); u16(1); u16(0); u16(0); zeros(12); u16(width); u16(height); u32(0x480000); u32(0x480000); u32(0); u16(1); zeros(32); u16(0x18); u16(0xFFFF)
            bytes(box("avcC") {
                // Profile, compatibility and level come from SPS bytes 1 to 3. 0xFF sets a 4-byte
                // NAL length size, so sample data must use 4-byte length prefixes. 0xE1 declares
                // one SPS.
                u8(1); u8(sps[1].toInt() and 0xFF); u8(sps[2].toInt() and 0xFF); u8(sps[3].toInt() and 0xFF); u8(0xFF); u8(0xE1); u16(sps.size); bytes(sps); u8(1); u16(pps.size); bytes(pps)
            })
        })
    }

    private fun audioStsd(): ByteArray = box("stsd") {
        fullBox(0, 0); u32(1); bytes(box("mp4a") {
            // The sample rate is written as 16.16 fixed point, with a sample size of 16 bits.
            zeros(6); u16(1); zeros(8); u16(channels); u16(16); u16(0); u16(0); u32(sampleRate.toLong() shl 16)
            // This is a 5-bit object type, 4-bit frequency index and 4-bit channel count. For
            // example, 44100 Hz is index 4, and with 2 channels the bytes are 0x12 and 0x10.
            val specificConfig = byteArrayOf(
                ((AAC_OBJECT_TYPE shl 3) or (sampleRateIndex(sampleRate) shr 1)).toByte(),
                ((((sampleRateIndex(sampleRate) and 1) shl 7)) or ((channels and 0x0F) shl 3)).toByte(),
            )
            val decoderSpecificInfo = descriptor(0x05, specificConfig)
            val decoderConfig = descriptor(0x04, ByteWriter().apply {
                // 0x40 is MPEG-4 audio, and stream type 5 with the reserved bit gives 0x15. Buffer
                // size and both bitrates are zero.
                u8(0x40); u8((0x05 shl 2) or 1); u24(0); u32(0); u32(0); bytes(decoderSpecificInfo)
            }.toByteArray())
            // The SL config uses the predefined value 2.
            val slConfig = descriptor(0x06, byteArrayOf(0x02))
            val esDescriptor = descriptor(0x03, ByteWriter().apply {
                // ES_ID 0 and zero flags leave out the optional dependency, URL and OCR fields.
                u16(0); u8(0); bytes(decoderConfig); bytes(slConfig)
            }.toByteArray())
            bytes(box("esds") { fullBox(0, 0); bytes(esDescriptor) })
        })
    }

    private fun moof(
        sequenceNumber: Int,
        videoDecodeTime: Long,
        videoSamples: List<Sample>,
        audioDecodeTime: Long,
        audioSamples: List<Sample>,
        videoDataOffset: Int,
        audioDataOffset: Int,
    ): ByteArray = box("moof") {
        bytes(box("mfhd") { fullBox(0, 0); u32(sequenceNumber.toLong()) })
        // A traf is written only for a track that has samples in this fragment.
        if (videoSamples.isNotEmpty()) bytes(traf(videoTrackId, videoDecodeTime, videoSamples, videoDataOffset))
        if (audioSamples.isNotEmpty()) bytes(traf(audioTrackId, audioDecodeTime, audioSamples, audioDataOffset))
    }

    private fun traf(trackId: Int, decodeTime: Long, samples: List<Sample>, dataOffset: Int): ByteArray = box("traf") {
        // Flag 0x20000 makes the moof start the base for trun data offsets.
        bytes(box("tfhd") { fullBox(0, 0x20000); u32(trackId.toLong()) })
        bytes(box("tfdt") { fullBox(1, 0); u64(decodeTime) })
        bytes(box("trun") {
            // data offset plus per-sample duration, size, flags and composition offset
            val flags = 0x1 or 0x100 or 0x200 or 0x400 or 0x800
            // Version 1 makes composition offsets signed, and the data offset follows the sample
            // count.
            fullBox(1, flags); u32(samples.size.toLong()); i32(dataOffset)
            samples.forEach { sample -> u32(sample.duration.toLong()); u32(sample.data.size.toLong()); u32(sample.flags.toLong()); i32(sample.compositionOffset) }
        })
    }

    /**
     * Writes big-endian integers into a growing buffer.
     */
    private class ByteWriter {
        private val out = ByteArrayOutputStream()
        fun u8(value: Int) { out.write(value and 0xFF) }
        fun u16(value: Int) { u8(value ushr 8); u8(value) }
        fun u24(value: Int) { u8(value ushr 16); u8(value ushr 8); u8(value) }
        /**
         * u8 keeps only the low byte, so bits above 32 are dropped.
         */
        fun u32(value: Long) { u8((value ushr 24).toInt()); u8((value ushr 16).toInt()); u8((value ushr 8).toInt()); u8(value.toInt()) }
        fun i32(value: Int) = u32(value.toLong())
        /**
         * The high 32 bits are written before the low 32 bits.
         */
        fun u64(value: Long) { u32(value ushr 32); u32(value and 0xFFFF_FFFFL) }
        fun bytes(value: ByteArray) { out.write(value) }
        fun ascii(value: String) = bytes(value.toByteArray(Charsets.US_ASCII))
        fun zeros(count: Int) { repeat(count) { out.write(0) } }
        fun fullBox(version: Int, flags: Int) { u8(version); u24(flags) }
        /**
         * This is the unity matrix, with 1.0 in 16.16 and w as 1.0 in 2.30.
         */
        fun matrix() { u32(0x10000); u32(0); u32(0); u32(0); u32(0x10000); u32(0); u32(0); u32(0); u32(0x40000000) }
        fun toByteArray() = out.toByteArray()
    }

    /**
     * The size is a plain 32-bit field with no 64-bit form, so a box must stay below 4 GiB.
     */
    private fun box(type: String, block: ByteWriter.() -> Unit): ByteArray {
        val content = ByteWriter().apply(block).toByteArray()
        return ByteWriter().apply { u32((BOX_HEADER_SIZE + content.size).toLong()); ascii(type) }.toByteArray() + content
    }

    // Descriptor length uses the MPEG-4 variable-length encoding (7 bits per byte, high bit marks continuation).
    private fun descriptor(tag: Int, content: ByteArray): ByteArray {
        // For example, 200 bytes encode as 0x81 then 0x48, because 200 >> 7 is 1, the continuation
        // bit is added, and 200 and 0x7F is 72.
        val length = when {
            content.size < 0x80 -> byteArrayOf(content.size.toByte())
            content.size < 0x4000 -> byteArrayOf(((content.size shr 7) or 0x80).toByte(), (content.size and 0x7F).toByte())
            else -> byteArrayOf(((content.size shr 14) or 0x80).toByte(), (((content.size shr 7) and 0x7F) or 0x80).toByte(), (content.size and 0x7F).toByte())
        }
        return byteArrayOf(tag.toByte()) + length + content
    }

    companion object {
        private const val MOVIE_TIMESCALE = 1000
        private const val VIDEO_TIMESCALE = 90_000
        private const val BOX_HEADER_SIZE = 8L
        private const val MDAT_HEADER_SIZE = 8
        private const val AAC_OBJECT_TYPE = 2
        /**
         * A rate's position in this table is its AAC frequency index, 0 to 12.
         */
        private val SAMPLE_RATES = intArrayOf(96_000,88_200,64_000,48_000,44_100,32_000,24_000,22_050,16_000,12_000,11_025,8_000,7_350)

        /**
         * Returns -1 for a rate not in the table.
         */
        fun sampleRateIndex(rate: Int): Int = SAMPLE_RATES.indexOf(rate)
    }
}
