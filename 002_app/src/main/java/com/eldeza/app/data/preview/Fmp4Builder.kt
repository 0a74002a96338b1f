/*
 * Builds fragmented MP4 bytes for one H.264 video track and/or one AAC-LC audio track: initSegment
 * produces ftyp plus moov from the constructor fields alone, and fragment produces one moof plus
 * mdat pair per call. Every box is assembled inner-first by ByteWriter.box, which measures a
 * finished payload and prefixes its 32-bit size and type. Fragments refer to the fixed track IDs
 * and the trex defaults declared in the init segment. Video times are in 90 kHz ticks, audio times
 * in sampleRate ticks, and movie-level durations in milliseconds.
 */
package com.eldeza.app.data.preview

import java.io.ByteArrayOutputStream

/**
 * 最小 fMP4（ISO BMFF）片段生成：init segment + media fragment。
 *
 * 设计目标：
 * - 仅实现 H.264（avc1/avcC）+ AAC-LC（mp4a/esds）所需的最小盒子集合。
 * - 支持 trun data_offset（需要先构建 moof 计算大小，再重写 moof）。
 */
class Fmp4Builder(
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
     * Track IDs are fixed: audio is always 2, even when there is no video track.
     */
    private val videoTrackId = 1
    private val audioTrackId = 2

    /**
     * One encoded access unit; flags are copied verbatim into trun, and compositionOffset is
     * written as a signed 32-bit value.
     */
    class Sample(
        val data: ByteArray,
        val duration: Int, // timescale-specific
        val flags: Int,
        val compositionOffset: Int, // cts - dts（timescale-specific）
    )

    /**
     * Uses only constructor state, so repeated calls return identical bytes.
     */
    fun initSegment(): ByteArray {
        val out = ByteArrayOutputStream()

        out.write(ftypBox())
        out.write(moovBox())
        return out.toByteArray()
    }

    /**
     * Output is moof followed by one mdat holding all video sample bytes, then all audio sample
     * bytes.
     */
    fun fragment(
        sequenceNumber: Int,
        videoDecodeTime: Long,
        videoSamples: List<Sample>,
        audioDecodeTime: Long,
        audioSamples: List<Sample>,
    ): ByteArray {
        // Throws IllegalArgumentException when both lists are empty, since moof would then carry
        // no traf.
        require(videoSamples.isNotEmpty() || audioSamples.isNotEmpty())

        // 先构建一次 moof（data_offset=0）以计算 moof 大小；再构建一次 moof（正确 data_offset）。
        var moof = buildMoof(
            sequenceNumber = sequenceNumber,
            videoDecodeTimeVideoTimescale = videoDecodeTime,
            videoSamples = videoSamples,
            audioDecodeTimeAudioTimescale = audioDecodeTime,
            audioSamples = audioSamples,
            videoDataOffset = 0,
            audioDataOffset = 0,
        )
        // The moof size does not depend on the offset values, because data_offset is always a
        // fixed 4-byte field; so the first build's size is also valid for the second build.
        val mdatHeaderSize = 8 // size + type
        val videoTotal = videoSamples.sumOf { it.data.size }
        val audioTotal = audioSamples.sumOf { it.data.size }
        // Offsets are counted from the first byte of moof (see tfhd in trafBox). Example: a
        // 200-byte moof with 1000 bytes of video gives 208 for video and 1208 for audio.
        val videoDataOffset = moof.size + mdatHeaderSize
        val audioDataOffset = videoDataOffset + videoTotal
        moof = buildMoof(
            sequenceNumber = sequenceNumber,
            videoDecodeTimeVideoTimescale = videoDecodeTime,
            videoSamples = videoSamples,
            audioDecodeTimeAudioTimescale = audioDecodeTime,
            audioSamples = audioSamples,
            videoDataOffset = videoDataOffset,
            audioDataOffset = audioDataOffset,
        )

        // The mdat size field is a plain 32-bit size with no 64-bit largesize form.
        val mdatPayloadSize = videoTotal + audioTotal
        val mdatSize = 8 + mdatPayloadSize
        val out = ByteArrayOutputStream(moof.size + mdatSize)
        out.write(moof)
        // The mdat header is written on its own, so the sample bytes can follow it directly
        // without first being copied into a box payload.
        out.write(ByteWriter().apply { u32(mdatSize.toLong()); ascii("mdat") }.toByteArray())
        // This write order must match the offsets computed above: video first, then audio.
        videoSamples.forEach { out.write(it.data) }
        audioSamples.forEach { out.write(it.data) }
        return out.toByteArray()
    }

    /**
     * Writes the major brand, then the minor version, then the compatible brands.
     */
    private fun ftypBox(): ByteArray = ByteWriter().box("ftyp") {
        ascii("isom")
        u32(0x00000200)
        ascii("isom")
        ascii("iso5")
        ascii("avc1")
        ascii("mp41")
    }

    /**
     * mvex is always present, which marks the movie as fragmented; each trak is added only if its
     * flag is set.
     */
    private fun moovBox(): ByteArray = ByteWriter().box("moov") {
        bytes(mvhdBox())
        if (hasVideo) bytes(videoTrakBox())
        if (hasAudio) bytes(audioTrakBox())
        bytes(mvexBox())
    }

    /**
     * Version 1 makes the times and duration 64-bit; durationMs fits directly because
     * MOVIE_TIMESCALE is 1000.
     */
    private fun mvhdBox(): ByteArray = ByteWriter().box("mvhd") {
        fullBox(version = 1, flags = 0)
        u64(0)
        u64(0)
        u32(MOVIE_TIMESCALE.toLong())
        u64(durationMs)
        u32(0x00010000)
        u16(0x0100)
        zeros(10)
        matrix()
        zeros(24)
        // next_track_ID is one past the highest track ID in use.
        u32(((if (hasAudio) audioTrackId else videoTrackId) + 1).toLong())
    }

    /**
     * The sample tables carry zero entries because all samples arrive in fragments. The duration
     * is converted to 90 kHz; for example, 5000 ms becomes 450000.
     */
    private fun videoTrakBox(): ByteArray = ByteWriter().box("trak") {
        bytes(tkhdBox(videoTrackId, isAudio = false))
        bytes(
            ByteWriter().box("mdia") {
                bytes(mdhdBox(VIDEO_TIMESCALE, durationMs * VIDEO_TIMESCALE / 1000))
                bytes(hdlrBox("vide", "VideoHandler"))
                bytes(
                    ByteWriter().box("minf") {
                        bytes(ByteWriter().box("vmhd") {
                            fullBox(version = 0, flags = 1)
                            u16(0)
                            u16(0)
                            u16(0)
                            u16(0)
                        })
                        bytes(dinfBox())
                        bytes(
                            ByteWriter().box("stbl") {
                                bytes(videoStsdBox())
                                bytes(ByteWriter().box("stts") { fullBox(0, 0); u32(0) })
                                bytes(ByteWriter().box("stsc") { fullBox(0, 0); u32(0) })
                                bytes(ByteWriter().box("stsz") { fullBox(0, 0); u32(0); u32(0) })
                                bytes(ByteWriter().box("stco") { fullBox(0, 0); u32(0) })
                            },
                        )
                    },
                )
            },
        )
    }

    /**
     * The media timescale equals sampleRate; for example, 2000 ms at 44100 Hz gives a duration of
     * 88200.
     */
    private fun audioTrakBox(): ByteArray = ByteWriter().box("trak") {
        bytes(tkhdBox(audioTrackId, isAudio = true))
        bytes(
            ByteWriter().box("mdia") {
                bytes(mdhdBox(sampleRate, durationMs * sampleRate / 1000))
                bytes(hdlrBox("soun", "SoundHandler"))
                bytes(
                    ByteWriter().box("minf") {
                        bytes(ByteWriter().box("smhd") { fullBox(0, 0); u16(0); u16(0) })
                        bytes(dinfBox())
                        bytes(
                            ByteWriter().box("stbl") {
                                bytes(audioStsdBox())
                                bytes(ByteWriter().box("stts") { fullBox(0, 0); u32(0) })
                                bytes(ByteWriter().box("stsc") { fullBox(0, 0); u32(0) })
                                bytes(ByteWriter().box("stsz") { fullBox(0, 0); u32(0); u32(0) })
                                bytes(ByteWriter().box("stco") { fullBox(0, 0); u32(0) })
                            },
                        )
                    },
                )
            },
        )
    }

    /**
     * mehd is written as version 0 and u32 keeps only the low 32 bits of durationMs.
     */
    private fun mvexBox(): ByteArray = ByteWriter().box("mvex") {
        if (durationMs > 0) {
            bytes(
                ByteWriter().box("mehd") {
                    fullBox(version = 0, flags = 0)
                    u32(durationMs)
                },
            )
        }
        if (hasVideo) bytes(trexBox(videoTrackId))
        if (hasAudio) bytes(trexBox(audioTrackId))
    }

    /**
     * The defaults are sample description index 1 with zero duration, size and flags, so each
     * fragment sample's values come from trun.
     */
    private fun trexBox(trackId: Int): ByteArray = ByteWriter().box("trex") {
        fullBox(version = 0, flags = 0)
        u32(trackId.toLong())
        u32(1)
        u32(0)
        u32(0)
        u32(0)
    }

    /**
     * Flags 7 mark the track as enabled, in movie and in preview. Width and height are written as
     * 16.16 fixed-point by shifting left 16, for both track kinds.
     */
    private fun tkhdBox(trackId: Int, isAudio: Boolean): ByteArray = ByteWriter().box("tkhd") {
        fullBox(version = 1, flags = 0x000007)
        u64(0)
        u64(0)
        u32(trackId.toLong())
        u32(0)
        u64(durationMs)
        zeros(8)
        u16(0)
        u16(0)
        u16(if (isAudio) 0x0100 else 0)
        u16(0)
        matrix()
        u32((width.toLong() shl 16))
        u32((height.toLong() shl 16))
    }

    private fun mdhdBox(timescale: Int, duration: Long): ByteArray = ByteWriter().box("mdhd") {
        fullBox(version = 1, flags = 0)
        u64(0)
        u64(0)
        u32(timescale.toLong())
        u64(duration)
        u16(0x55C4)
        u16(0)
    }

    /**
     * The name is written as a null-terminated ASCII string.
     */
    private fun hdlrBox(handlerType: String, name: String): ByteArray = ByteWriter().box("hdlr") {
        fullBox(version = 0, flags = 0)
        u32(0)
        ascii(handlerType)
        zeros(12)
        ascii(name)
        u8(0)
    }

    /**
     * One url entry with flag 1, the self-contained flag, meaning the media data is in this same
     * file.
     */
    private fun dinfBox(): ByteArray {
        val url = ByteWriter().box("url ") { fullBox(0, 1) }
        val dref = ByteWriter().box("dref") {
            fullBox(0, 0)
            u32(1)
            bytes(url)
        }
        return ByteWriter().box("dinf") { bytes(dref) }
    }

    /**
     * Profile, compatibility and level are copied from sps[1..3], so sps must start with its NAL
     * header byte and hold at least 4 bytes, or indexing throws. Per the avcC layout, 0xFF
     * declares 4-byte NAL length fields and 0xE1 declares one SPS.
     */
    private fun videoStsdBox(): ByteArray {
        val avcC = ByteWriter().box("avcC") {
            u8(1)
            u8(sps[1].toInt() and 0xff)
            u8(sps[2].toInt() and 0xff)
            u8(sps[3].toInt() and 0xff)
            u8(0xFF)
            u8(0xE1)
            u16(sps.size)
            bytes(sps)
            u8(1)
            u16(pps.size)
            bytes(pps)
        }
        // The visual sample entry uses data reference index 1 and 16-bit width and height,
        // followed by the avcC box.
        val avc1 = ByteWriter().box("avc1") {
            zeros(6)
            u16(1)
            u16(0)
            u16(0)
            zeros(12)
            u16(width)
            u16(height)
            u32(0x00480000)
            u32(0x00480000)
            u32(0)
            u16(1)
            zeros(32)
            u16(0x0018)
            u16(0xFFFF)
            bytes(avcC)
        }
        return ByteWriter().box("stsd") {
            fullBox(0, 0)
            u32(1)
            bytes(avc1)
        }
    }

    /**
     * Builds a 2-byte AudioSpecificConfig: 5 bits of object type (0x10 is type 2 shifted left 3),
     * 4 bits of frequency index, then 4 bits of channel count. Example: 44100 Hz stereo gives
     * index 4, so the bytes are 0x12 and 0x10.
     */
    private fun audioStsdBox(): ByteArray {
        val sampleRateIndex = sampleRateIndex(sampleRate)
        val asc = byteArrayOf(
            (0x10 or (sampleRateIndex shr 1)).toByte(),
            (((sampleRateIndex and 0x1) shl 7) or ((channels and 0x0F) shl 3)).toByte(),
        )
        // MPEG-4 descriptor tags nest as ES (3), which holds DecoderConfig (4), which holds
        // DecoderSpecificInfo (5); ES also holds SLConfig (6).
        val dsi = ByteWriter().descriptor(5, asc)
        val decoderConfig = ByteWriter().descriptor(
            tag = 4,
            payload = ByteWriter().apply {
                u8(0x40) // AAC
                u8(0x15) // audio stream
                // Buffer size, maximum bitrate and average bitrate are all left at zero.
                u24(0)
                u32(0)
                u32(0)
                bytes(dsi)
            }.toByteArray(),
        )
        val slConfig = ByteWriter().descriptor(6, byteArrayOf(0x02))
        val es = ByteWriter().descriptor(
            tag = 3,
            payload = ByteWriter().apply {
                // ES_ID 0 and a flags byte of 0, so no optional ES fields follow.
                u16(0)
                u8(0)
                bytes(decoderConfig)
                bytes(slConfig)
            }.toByteArray(),
        )
        val esds = ByteWriter().box("esds") {
            fullBox(0, 0)
            bytes(es)
        }
        // The audio sample entry declares 16-bit samples and stores sampleRate in 16.16
        // fixed-point via shl 16.
        val mp4a = ByteWriter().box("mp4a") {
            zeros(6)
            u16(1)
            zeros(8)
            u16(channels)
            u16(16)
            u16(0)
            u16(0)
            u32(sampleRate.toLong() shl 16)
            bytes(esds)
        }
        return ByteWriter().box("stsd") {
            fullBox(0, 0)
            u32(1)
            bytes(mp4a)
        }
    }

    /**
     * The moof size depends only on the sample counts and which lists are non-empty, never on the
     * offsets. Video traf comes before audio traf, matching the mdat order.
     */
    private fun buildMoof(
        sequenceNumber: Int,
        videoDecodeTimeVideoTimescale: Long,
        videoSamples: List<Sample>,
        audioDecodeTimeAudioTimescale: Long,
        audioSamples: List<Sample>,
        videoDataOffset: Int,
        audioDataOffset: Int,
    ): ByteArray = ByteWriter().box("moof") {
        bytes(ByteWriter().box("mfhd") {
            fullBox(0, 0)
            u32(sequenceNumber.toLong())
        })
        if (videoSamples.isNotEmpty()) {
            bytes(trafBox(videoTrackId, videoDecodeTimeVideoTimescale, videoSamples, videoDataOffset))
        }
        if (audioSamples.isNotEmpty()) {
            bytes(trafBox(audioTrackId, audioDecodeTimeAudioTimescale, audioSamples, audioDataOffset))
        }
    }

    /**
     * tfhd flag 0x020000 (default-base-is-moof) makes data_offset relative to the start of moof.
     * tfdt version 1 holds a 64-bit decode time in the track's timescale.
     */
    private fun trafBox(trackId: Int, decodeTime: Long, samples: List<Sample>, dataOffset: Int): ByteArray =
        ByteWriter().box("traf") {
            bytes(ByteWriter().box("tfhd") {
                fullBox(0, 0x020000)
                u32(trackId.toLong())
            })
            bytes(ByteWriter().box("tfdt") {
                fullBox(1, 0)
                u64(decodeTime)
            })
            bytes(ByteWriter().box("trun") {
                // The flags declare data_offset plus per-sample duration, size, flags and
                // composition offset, matching the four fields written per sample. Example: 30
                // samples give a trun of 20 + 30 × 16 = 500 bytes.
                fullBox(version = 1, flags = 0x000F01)
                u32(samples.size.toLong())
                i32(dataOffset)
                samples.forEach { sample ->
                    u32(sample.duration.toLong())
                    u32(sample.data.size.toLong())
                    u32(sample.flags.toLong())
                    i32(sample.compositionOffset)
                }
            })
        }

    /**
     * Writes big-endian values into an in-memory buffer.
     */
    private class ByteWriter {
        private val out = ByteArrayOutputStream()

        /**
         * Only the low 8 bits are kept; the wider writers rely on this instead of masking
         * themselves.
         */
        fun u8(value: Int) { out.write(value and 0xff) }
        fun u16(value: Int) { u8(value ushr 8); u8(value) }
        fun u24(value: Int) { u8(value ushr 16); u8(value ushr 8); u8(value) }
        fun u32(value: Long) {
            u8((value ushr 24).toInt())
            u8((value ushr 16).toInt())
            u8((value ushr 8).toInt())
            u8(value.toInt())
        }
        /**
         * Sign extension followed by u32 truncation gives two's complement; for example, -1024
         * becomes FF FF FC 00.
         */
        fun i32(value: Int) { u32(value.toLong()) }
        /**
         * Writes the high word first, then the low word.
         */
        fun u64(value: Long) { u32(value ushr 32); u32(value and 0xFFFF_FFFFL) }

        fun bytes(value: ByteArray) { out.write(value) }
        /**
         * box() assumes the type is exactly 4 bytes, which is why "url " carries a trailing space.
         */
        fun ascii(value: String) { bytes(value.toByteArray(Charsets.US_ASCII)) }
        fun zeros(count: Int) { repeat(count) { out.write(0) } }

        fun fullBox(version: Int, flags: Int) {
            u8(version)
            u24(flags)
        }

        /**
         * The unity transformation matrix: nine 32-bit values with 1.0 on the diagonal.
         */
        fun matrix() {
            u32(0x00010000); u32(0); u32(0)
            u32(0); u32(0x00010000); u32(0)
            u32(0); u32(0); u32(0x40000000)
        }

        fun toByteArray(): ByteArray = out.toByteArray()

        /**
         * Runs block on a fresh writer, then prefixes size = 8 + payload length; an empty payload
         * gives size 8. The result is returned rather than written into this writer, so callers
         * pass it to bytes().
         */
        fun box(type: String, block: ByteWriter.() -> Unit): ByteArray {
            val payload = ByteWriter().apply(block).toByteArray()
            return ByteWriter().apply {
                u32((8 + payload.size).toLong())
                ascii(type)
            }.toByteArray() + payload
        }

        fun descriptor(tag: Int, payload: ByteArray): ByteArray {
            // Sizes use 7 bits per byte, with the high bit set on every byte except the last.
            // Example: 200 becomes 0x81 0x48.
            val length = when {
                payload.size < 0x80 -> byteArrayOf(payload.size.toByte())
                payload.size < 0x4000 -> byteArrayOf(
                    (0x80 or (payload.size shr 7)).toByte(),
                    (payload.size and 0x7F).toByte(),
                )
                else -> byteArrayOf(
                    (0x80 or (payload.size shr 14)).toByte(),
                    (0x80 or ((payload.size shr 7) and 0x7F)).toByte(),
                    (payload.size and 0x7F).toByte(),
                )
            }
            return byteArrayOf(tag.toByte()) + length + payload
        }
    }

    companion object {
        /**
         * A 1000 timescale lets durationMs be written unchanged in mvhd, tkhd and mehd.
         */
        private const val MOVIE_TIMESCALE = 1000
        /**
         * Video sample durations and decode times use this unit; 30 fps is 3000 ticks per frame.
         */
        private const val VIDEO_TIMESCALE = 90_000
        private const val AAC_OBJECT_TYPE = 2
        /**
         * The position in this array is the frequency index written into the AudioSpecificConfig.
         */
        private val SAMPLE_RATES = intArrayOf(
            96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350,
        )

        /**
         * Returns -1 for a rate not in SAMPLE_RATES; audioStsdBox uses the result without checking
         * it.
         */
        fun sampleRateIndex(rate: Int): Int = SAMPLE_RATES.indexOf(rate)
    }
}
