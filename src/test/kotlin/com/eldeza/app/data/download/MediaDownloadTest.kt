/*
 * Checks that the download manager turns multi-part media into one saved file: an HLS playlist
 * (plain, AES-128, and behind a master playlist), separate DASH video and audio tracks, and a
 * still JPEG with a motion video. Each test builds its input bytes in memory and places them under
 * paths on a TestFileServer. It then enqueues the URL through TestDownloads.manager into a freshly
 * reset folder and compares the saved file's bytes. Each test instance gets its own server and
 * folder, and the server is closed after every test.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.download.TestDownloads.await
import com.eldeza.app.data.download.TestDownloads.bytes
import com.eldeza.app.data.download.TestDownloads.manager
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MediaDownloadTest {
    /**
     * JUnit creates one instance per test method by default, so each test gets its own server and
     * a reset download folder.
     */
    private val server = TestFileServer()
    private val dir = TestDownloads.reset()

    @AfterEach
    fun tearDown() = server.close()

    /**
     * Waits for download id through TestDownloads.await and reads the whole file at the savePath
     * it reports.
     */
    private fun saved(id: Long) = File(await(id, 3).savePath).readBytes()

    /**
     * True when part occurs at some offset i, compared byte by byte. When part is longer than this
     * array, the range 0..size - part.size is empty and the result is false.
     */
    private fun ByteArray.has(part: ByteArray) = (0..size - part.size).any { i -> part.indices.all { this[i + it] == part[it] } }

    /** A transport stream segment: three 188-byte packets with the sync byte. */
    private fun tsSegment(seed: Int) = bytes(3 * 188, seed).also { for (p in 0 until 3) it[p * 188] = 0x47 }

    @Test
    fun `HLS playlists, plain and AES-128 behind a master playlist, are saved as one file`() {
        val segments = (0 until 3).map { tsSegment(it) }
        val key = bytes(16, 99)
        // Builds a complete playlist listing prefix0.ts to prefix2.ts, each 2 seconds long, with
        // the extra tags placed before the first segment.
        fun playlist(prefix: String, extra: String = "") =
            "#EXTM3U\n#EXT-X-TARGETDURATION:2\n$extra" + segments.indices.joinToString("") { "#EXTINF:2.0,\n$prefix$it.ts\n" } + "#EXT-X-ENDLIST\n"
        server.files["hls/plain.m3u8"] = playlist("p").toByteArray()
        // The encrypted variant starts at media sequence 5 and its key tag has no IV attribute, so
        // each segment's IV is its sequence number as a 16-byte big-endian value.
        server.files["hls/enc.m3u8"] = playlist("e", "#EXT-X-MEDIA-SEQUENCE:5\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.bin\"\n").toByteArray()
        server.files["hls/master.m3u8"] =
            "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000\nplain.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=900000\nenc.m3u8\n".toByteArray()
        server.files["hls/k.bin"] = key
        segments.forEachIndexed { i, seg ->
            server.files["hls/p$i.ts"] = seg
            // Segment i gets 5 + i in the low eight bytes, so segment 2 ends in 0x07; these are
            // the IVs the downloader must derive itself.
            val iv = ByteBuffer.allocate(16).putLong(8, 5L + i).array()
            // PKCS5 padding grows each 564-byte segment to 576 bytes, so the output can only match
            // the plain concatenation if each segment is decrypted and unpadded.
            server.files["hls/e$i.ts"] = Cipher.getInstance("AES/CBC/PKCS5Padding")
                .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(seg)
        }
        // Both downloads must produce this: the three plain segments joined in order.
        val whole = segments.reduce { a, b -> a + b }
        val plain = runBlocking { manager.enqueue(server.url("hls/plain.m3u8"), "plain.ts", saveDir = dir) }
        assertArrayEquals(whole, saved(plain))
        val master = runBlocking { manager.enqueue(server.url("hls/master.m3u8"), "master.ts", saveDir = dir) }
        assertArrayEquals(whole, saved(master))
        // The master lists plain.m3u8 at 100000 and enc.m3u8 at 900000. Requests for the last
        // encrypted segment and the key show that the master download fetched the encrypted,
        // higher-bandwidth variant and its key.
        assertTrue("/hls/e2.ts" in server.requested && "/hls/k.bin" in server.requested)
    }

    /**
     * Builds an ISO BMFF box: a 4-byte big-endian size that counts the 8-byte header, then the
     * type, then the joined parts. The type must be four ASCII characters, or the written bytes no
     * longer fit the size.
     */
    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { a, b -> a + b }
        return ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
    }

    /**
     * Packs each value as a 4-byte big-endian integer, which is ByteBuffer's default order.
     */
    private fun ints(vararg v: Int) = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()

    /** A one-track fragmented MP4 (moov with trex, one moof + mdat) holding [samples]. */
    private fun fmp4(handler: String, samples: List<ByteArray>): ByteArray {
        val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
        val trak = box(
            "trak",
            box("tkhd", ints(7, 0, 0, 1, 0, 0, 0, 0, 0, 0), matrix, ints(320 shl 16, 240 shl 16)),
            box(
                "mdia",
                box("mdhd", ints(0, 0, 0, 1000, 0), ints(0x55c40000)),
                box("hdlr", ints(0, 0), handler.toByteArray(), ints(0, 0, 0), byteArrayOf(0)),
                box("minf", box("stbl", box("stsd", ints(0, 1), box(if (handler == "vide") "avc1" else "mp4a", ByteArray(16))))),
            ),
        )
        val moov = box("moov", box("mvhd", ints(0, 0, 0, 1000, 0)), trak, box("mvex", box("trex", ints(0, 1, 1, 40, 0, 0))))
        // One trun entry per sample: duration 40, then the sample's byte size.
        val table = samples.fold(ByteArray(0)) { a, s -> a + ints(40, s.size) }
        // Flags 0x000301 mark the data offset, per-sample durations and per-sample sizes as
        // present. The offset is counted from the start of the moof, because tfhd's 0x020000 flag
        // sets default-base-is-moof.
        val trun = { offset: Int -> box("trun", ints(0x000301, samples.size, offset), table) }
        // Measured with a placeholder offset of 0; the offset's value does not change the box
        // size, so the real traf has the same size.
        val trafSize = box("traf", box("tfhd", ints(0x020000, 1)), trun(0)).size
        val moofSize = 8 + box("mfhd", ints(0, 1)).size + trafSize
        // The data offset skips the whole moof and the 8-byte mdat header. For three video
        // samples, trun is 44 bytes, traf 68 and mfhd 16, so moofSize is 92 and the offset is 100.
        val moof = box("moof", box("mfhd", ints(0, 1)), box("traf", box("tfhd", ints(0x020000, 1)), trun(moofSize + 8)))
        // The mdat follows the moof directly and holds the samples back to back, in trun order.
        return box("ftyp", "iso6".toByteArray(), ints(0)) + moov + moof + box("mdat", *samples.toTypedArray())
    }

    @Test
    fun `DASH video and audio tracks are merged into one MP4`() {
        val video = (0 until 3).map { bytes(2000, it) }
        val audio = (0 until 3).map { bytes(300, 10 + it) }
        server.files["v.m4s"] = fmp4("vide", video)
        server.files["a.m4s"] = fmp4("soun", audio)
        val id = runBlocking {
            manager.enqueue(server.url("v.m4s"), "clip.mp4", audioUrl = server.url("a.m4s"), saveDir = dir)
        }
        val out = saved(id)
        // The merged file must open with an ftyp box (type at bytes 4 to 7) and contain a moov.
        assertTrue(String(out, 4, 4) == "ftyp" && out.has("moov".toByteArray()))
        // Every video and audio sample must appear unchanged somewhere in the merged file.
        assertTrue((video + audio).all { out.has(it) }, "samples missing from the merged file")
    }

    @Test
    fun `a motion photo is one JPEG with the video at its end`() {
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val motion = box("ftyp", "isom".toByteArray(), ints(0)) + box("mdat", bytes(3000))
        server.files["still.jpg"] = jpeg
        server.files["live.mp4"] = motion
        val id = runBlocking {
            manager.enqueue(server.url("still.jpg"), "live.jpg", motionUrl = server.url("live.mp4"), saveDir = dir)
        }
        val out = saved(id)
        // The output must start with the JPEG start-of-image marker FF D8 and carry the text
        // MotionPhoto.
        assertTrue(out[0] == 0xFF.toByte() && out[1] == 0xD8.toByte() && out.has("MotionPhoto".toByteArray()))
        // The motion file must sit at the very end, byte for byte.
        assertArrayEquals(motion, out.copyOfRange(out.size - motion.size, out.size))
    }
}
