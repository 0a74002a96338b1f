/*
 * Merges a still image and a video into one file: the still is first made into a JPEG (re-encoding
 * through ImageIO onto a white background if needed), then copied with an APP1-XMP segment and a
 * fixed EXIF segment inserted after its SOI or leading APP0, and the video bytes are appended
 * unchanged. `write` is the only public entry and drives every private helper in turn.
 * `jfifEndOffset` picks the insertion point, `xmpPacket` and `app1Segment` build the XMP segment
 * from the video length, and `oppoExif` patches the still's size into the EXIF bytes. Any
 * temporary converted JPEG is deleted once `write` returns.
 */
package com.eldeza.app.data.download

import com.eldeza.app.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * 把静态图和动图视频合成为一个 Motion Photo：JPEG 静态图在前，MP4 视频整段附加在末尾，
 * 并在 JPEG 头部插入动态照片 XMP 元数据（含 GCamera:MotionPhoto=1）和 OPPO 的 EXIF 段。
 *
 * 合成失败时返回 false。
 */
object MotionPhotoWriter {

    private const val TAG = "YunX"

    /**
     * APP1-XMP 段的命名空间标识。
     */
    private val XMP_IDENTIFIER = "http://ns.adobe.com/xap/1.0/\u0000".toByteArray(Charsets.US_ASCII)

    /** OPPO 动态照片用的 APP1 EXIF 段（"MM" 大端 TIFF），
     *  其中宽/高两处会按当前图片尺寸覆写。 */
    private const val OPPO_EXIF_HEX =
        "FFE100724578696600004D4D002A0000000800040100000400000001000005A0" +
        "01010004000000010000043C87690004000000010000003E0112000300000001" +
        "00000000000000000002928600020000000E0000005C9208000400000001" +
        "0000000000000000" +
        "6F706C75735F3833383836303800"

    /** 把 [OPPO_EXIF_HEX] 解码成 116 字节的段，并写入图片宽高。 */
    private fun oppoExif(width: Int, height: Int): ByteArray {
        val b = ByteArray(OPPO_EXIF_HEX.length / 2) {
            OPPO_EXIF_HEX.substring(it * 2, it * 2 + 2).toInt(16).toByte()
        }
        if (width > 0 && height > 0) {
            // 偏移相对 FF E1 起始：28/29/30/31 是 ImageWidth、40/41/42/43 是 ImageHeight
            // （大端 4 字节）。尺寸未知时沿用原值
            b[28] = (width ushr 24).toByte(); b[29] = (width ushr 16).toByte()
            // Example: width 1920 is 0x00000780, so bytes 28..31 become 00 00 07 80; `ushr` keeps
            // the top bytes unsigned-shifted and `toByte` keeps only the low 8 bits.
            b[30] = (width ushr 8).toByte(); b[31] = width.toByte()
            b[40] = (height ushr 24).toByte(); b[41] = (height ushr 16).toByte()
            b[42] = (height ushr 8).toByte(); b[43] = height.toByte()
        }
        return b
    }

    /** 读出图片的宽高（ImageIO 解不了就回退 (0,0)）。 */
    private fun jpegSize(file: File): Pair<Int, Int> = runCatching {
        // `ImageIO.read` returns null when no reader recognises the file, and this `return` leaves
        // `jpegSize` directly with (0,0). Exceptions fall through to `getOrDefault`, so the EXIF
        // template keeps its own size in both cases.
        val img = javax.imageio.ImageIO.read(file) ?: return 0 to 0
        img.width to img.height
    }.getOrDefault(0 to 0)

    /** [stillJpeg] 作为主图，[motion] 整段附加在末尾，
     *  写入 [outFile]。返回是否合成成功。 */
    fun write(stillJpeg: File, motion: File, outFile: File): Boolean {
        // `File.length()` is also 0 for a missing file, so an absent video fails here before any
        // output is created.
        if (motion.length() <= 0) {
            Log.w(TAG, "MotionPhotoWriter: 动图资源为空")
            return false
        }
        // 静态图不是 JPEG 时先转成临时 JPEG，合成后删除。
        val still = toJpegStill(stillJpeg, outFile) ?: return false
        // `toJpegStill` hands back the same `File` when no conversion happened, so this is true
        // only for the temporary `still_converted.jpg`.
        val converted = still != stillJpeg
        try {
            val head = ByteArray(8)
            // A single `read` may return fewer than 8 bytes; -1 covers an empty file or an open
            // failure, and unread bytes of `head` stay zero.
            val headRead = runCatching { FileInputStream(still).use { it.read(head) } }.getOrDefault(-1)
            if (headRead < 4 || head[0] != JPEG_SOI[0] || head[1] != JPEG_SOI[1]) {
                Log.w(TAG, "MotionPhotoWriter: 静态图不是 JPEG（只读到 $headRead 字节）")
                return false
            }
            // Example: a header FF D8 FF E0 00 10 gives an APP0 length of 16, so the offset is 20
            // and the SOI plus the whole APP0 segment are copied before the new segments.
            val ftypOffset = jfifEndOffset(head)
            // OPPO EXIF 段里要写入静态图的宽高
            val stillSize = jpegSize(still)
            // The XMP records `motion.length()`, which matches the bytes appended in step 5 only
            // if the video is not changed during the merge.
            val xmp = xmpPacket(motion.length())
            return runCatching {
                val exif = oppoExif(stillSize.first, stillSize.second)
                // `FileOutputStream` creates or truncates `outFile`, so any earlier content is
                // replaced.
                FileOutputStream(outFile).use { out ->
                    FileInputStream(still).use { input ->
                        // 1) 复制 SOI（以及紧随其后的 JFIF APP0 段）
                        val buffer = ByteArray(BUFFER_SIZE)
                        var remaining = ftypOffset
                        while (remaining > 0) {
                            // The read is capped at `remaining`, so copying stops exactly at the
                            // insertion offset; a file shorter than the offset just ends the loop
                            // early.
                            val n = input.read(buffer, 0, minOf(buffer.size, remaining))
                            if (n <= 0) break
                            out.write(buffer, 0, n)
                            remaining -= n
                        }
                        // 2) 插入 APP1-XMP
                        out.write(app1Segment(xmp))
                        // 3) 插入 OPPO EXIF 段
                        out.write(exif)
                        // 4) 复制静态图剩下的字节
                        while (true) {
                            // This copies everything after the insertion point, including the
                            // still's own EOI, so the video follows the complete JPEG.
                            val n = input.read(buffer)
                            if (n <= 0) break
                            out.write(buffer, 0, n)
                        }
                    }
                    // 5) 最后拼上 MP4 视频数据
                    FileInputStream(motion).use { it.copyTo(out) }
                }
                // Success only means the output is non-empty; sizes are logged but not compared.
                val success = outFile.length() > 0
                Log.d(TAG, "MotionPhotoWriter: 合成完成 still=${still.length()} motion=${motion.length()} out=${outFile.length()} ok=$success")
                success
            }.getOrElse {
                Log.e(TAG, "MotionPhotoWriter: 合成失败 ${it.message}")
                false
            }
        } finally {
            // 合成完成（或失败）之后都用不到中间转好的 JPEG。
            if (converted) runCatching { still.delete() }
        }
    }

    /** 返回一份确定是 JPEG 的静态图：本来就是 JPEG 直接返回，
     * 否则用 ImageIO 解码后重编码成 JPEG。
     * 失败返回 null。 */
    private fun toJpegStill(still: File, outFile: File): File? {
        val head = ByteArray(4)
        val n = runCatching { FileInputStream(still).use { it.read(head) } }.getOrDefault(-1)
        // A still that starts with FF D8 is used as is, with no decoding or re-encoding.
        if (n >= 2 && head[0] == JPEG_SOI[0] && head[1] == JPEG_SOI[1]) return still
        // 不是 JPEG，尝试用 ImageIO 解码后转换。
        val img = runCatching { javax.imageio.ImageIO.read(still) }.getOrNull()
        if (img == null) {
            Log.w(TAG, "MotionPhotoWriter: 静图既不是 JPEG 也解码不出来，没法转成 JPEG")
            return null
        }
        // The fixed name in the output's directory means each conversion overwrites the previous
        // one; a null parent makes the path relative to the working directory.
        val converted = File(outFile.parentFile, "still_converted.jpg")
        // JPEG 编码器不支持透明（alpha 通道），先平铺到白底 RGB 再编码。
        val rgb = if (img.type == java.awt.image.BufferedImage.TYPE_INT_RGB) img else {
            val flat = java.awt.image.BufferedImage(img.width, img.height, java.awt.image.BufferedImage.TYPE_INT_RGB)
            val g = flat.createGraphics()
            g.drawImage(img, 0, 0, java.awt.Color.WHITE, null)
            g.dispose()
            flat
        }
        // `ImageIO.write` returns false when no JPEG writer accepts the image, and thrown
        // exceptions are turned into false as well.
        val ok = runCatching { javax.imageio.ImageIO.write(rgb, "jpg", converted) }.getOrDefault(false)
        if (ok && converted.length() > 0) {
            Log.d(TAG, "MotionPhotoWriter: 静图不是 JPEG（${still.length()} 字节），已转成 JPEG（${converted.length()} 字节）")
            return converted
        }
        Log.w(TAG, "MotionPhotoWriter: 静图转 JPEG 失败")
        // This removes any partial output left by a failed or empty write.
        runCatching { converted.delete() }
        return null
    }

    /** APP1 段要插的位置：如果有标准 JFIF APP0 段就插在它后面，否则直接插在
     *  SOI 之后。返回复制切入点的偏移。*/
    private fun jfifEndOffset(head: ByteArray): Int {
        // `write` always passes 8 bytes, so in practice this guard only matters for other callers.
        if (head.size < 6) return 2
        if (head[2] == 0xFF.toByte() && head[3] == 0xE0.toByte()) {
            val segLen = ((head[4].toInt() and 0xFF) shl 8) or (head[5].toInt() and 0xFF)
            // 4 covers the SOI and the APP0 marker; `segLen` already includes its own two length
            // bytes.
            return 4 + segLen
        }
        return 2
    }

    private val JPEG_SOI = byteArrayOf(0xFF.toByte(), 0xD8.toByte())

    /** 拼出一个 APP1 段：FF E1 [len_hi][len_lo] [XMP_IDENTIFIER] [xmp]。
     *  len 算从 len 字段本身开始的数据长度（含两字节自身）。 */
    private fun app1Segment(xmp: ByteArray): ByteArray {
        // Example: the identifier is 29 bytes, so a 1000-byte XMP gives payload 1029, `segLen`
        // 1031 (0x0407, written as 04 07) and a 1033-byte array. The two-byte field limits
        // `segLen` to 65535.
        val payloadLen = XMP_IDENTIFIER.size + xmp.size
        val segLen = payloadLen + 2 // 含长度字段自身的两字节
        val seg = ByteArray(4 + payloadLen)
        seg[0] = 0xFF.toByte(); seg[1] = 0xE1.toByte()
        seg[2] = ((segLen shr 8) and 0xFF).toByte(); seg[3] = (segLen and 0xFF).toByte()
        System.arraycopy(XMP_IDENTIFIER, 0, seg, 4, XMP_IDENTIFIER.size)
        System.arraycopy(xmp, 0, seg, 4 + XMP_IDENTIFIER.size, xmp.size)
        return seg
    }

    /** Motion Photo 的 XMP 包，GCamera:MotionPhoto=1 是关键标志，
     *  Container 目录里两个 Item 分别是主图片和 MP4 视频。*/
    private fun xmpPacket(videoLength: Long): ByteArray {
        // `videoLength` is written twice, as `OpCamera:VideoLength` and as the video item's
        // `Item:Length`.
        val sb = StringBuilder()
        sb.append("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n")
        sb.append(" <rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n")
        sb.append("  <rdf:Description rdf:about=\"\"\n")
        sb.append("    xmlns:GCamera=\"http://ns.google.com/photos/1.0/camera/\"\n")
        sb.append("    xmlns:OpCamera=\"http://ns.oplus.com/photos/1.0/camera/\"\n")
        sb.append("    xmlns:Container=\"http://ns.google.com/photos/1.0/container/\"\n")
        sb.append("    xmlns:Item=\"http://ns.google.com/photos/1.0/container/item/\"\n")
        sb.append("   GCamera:MotionPhoto=\"1\"\n")
        sb.append("   GCamera:MotionPhotoVersion=\"1\"\n")
        sb.append("   GCamera:MotionPhotoPresentationTimestampUs=\"0\"\n")
        sb.append("   OpCamera:MotionPhotoPrimaryPresentationTimestampUs=\"0\"\n")
        sb.append("   OpCamera:MotionPhotoOwner=\"oplus\"\n")
        sb.append("   OpCamera:OLivePhotoVersion=\"2\"\n")
        sb.append("   OpCamera:VideoLength=\"$videoLength\">\n")
        sb.append("   <Container:Directory>\n")
        sb.append("    <rdf:Seq>\n")
        // 项1 主图片（文件前半部分）。
        sb.append("     <rdf:li rdf:parseType=\"Resource\">\n")
        sb.append("      <Container:Item Item:Mime=\"image/jpeg\" Item:Semantic=\"Primary\" ")
        sb.append("Item:Length=\"0\" Item:Padding=\"0\"/>\n")
        sb.append("     </rdf:li>\n")
        // 项2 视频（附加在文件末尾）。
        sb.append("     <rdf:li rdf:parseType=\"Resource\">\n")
        sb.append("      <Container:Item Item:Mime=\"video/mp4\" Item:Semantic=\"MotionPhoto\" ")
        sb.append("Item:Length=\"$videoLength\"/>\n")
        sb.append("     </rdf:li>\n")
        sb.append("    </rdf:Seq>\n")
        sb.append("   </Container:Directory>\n")
        sb.append("  </rdf:Description>\n")
        sb.append(" </rdf:RDF>\n")
        sb.append("</x:xmpmeta>")
        // The text is ASCII apart from digits, so its UTF-8 byte count equals its character count.
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * A 64 KiB buffer is shared by both copy loops in `write`; the final video copy uses `copyTo`
     * instead.
     */
    private const val BUFFER_SIZE = 64 * 1024
}
