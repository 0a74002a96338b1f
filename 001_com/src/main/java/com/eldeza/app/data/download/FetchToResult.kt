/*
 * Consumes one HTTP response for an HLS segment and streams its body into the output. A redirect
 * comes back as the target URL with no count, and a failed, bodiless or unrecognised response
 * comes back as null. On success it returns null with the bytes written. The body passes through
 * the optional cipher, its container signature is peeked and rewound, and it is copied in 64 KiB
 * reads under maxBytes, reporting each read to onBytes.
 */
package com.eldeza.app.data.download

import java.io.BufferedInputStream
import java.io.OutputStream
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl
import okhttp3.Response

internal class FetchToResult(
    private val current: Ref.ObjectRef<HttpUrl>,
    private val maxBytes: Long,
    private val encryption: HlsDownloader.SegmentCipher?,
    private val kind: HlsDownloader.SegmentKind?,
    private val output: OutputStream,
    private val onBytes: suspend (Long) -> Unit,
) {
    suspend operator fun invoke(response: Response): Pair<HttpUrl?, Long?>? {
        HlsDownloader.redirectTarget(response, current.element)?.let { return it to null }
        if (!response.isSuccessful) return null
        val body = response.body ?: return null
        // contentLength() is -1 when unknown, so this catches only declared oversize bodies, and
        // the running total below enforces the limit otherwise.
        if (body.contentLength() > maxBytes) throw IllegalStateException("HLS 分片超过大小限制")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
        var total = 0L
        val raw = body.byteStream()
        var input = encryption?.decrypt(raw) ?: raw
        // The mark/reset below needs a stream that supports marking, which BufferedInputStream
        // does.
        if (input !is BufferedInputStream) input = BufferedInputStream(input)
        input.use { stream ->
            val expectedSignature = kind
            // Peek at the container signature, then rewind so the full segment is copied.
            if (expectedSignature != null) {
                val signatureBytes = when (expectedSignature) {
                    // Covers the sync bytes of two 188-byte packets, at index 0 and index 188.
                    HlsDownloader.SegmentKind.TRANSPORT -> 189
                    // An MP4 box header is a 4-byte size followed by a 4-byte type.
                    HlsDownloader.SegmentKind.MP4_INIT,
                    HlsDownloader.SegmentKind.MP4_FRAGMENT,
                    -> 8
                }
                stream.mark(signatureBytes)
                val signature = stream.readNBytes(signatureBytes)
                // A body shorter than the signature is rejected.
                if (signature.size != signatureBytes) return null
                val accepted = when (expectedSignature) {
                    HlsDownloader.SegmentKind.TRANSPORT -> {
                        signature[0] == 0x47.toByte() && signature[188] == 0x47.toByte()
                    }
                    HlsDownloader.SegmentKind.MP4_INIT -> {
                        String(signature, 4, 4, Charsets.US_ASCII) == "ftyp"
                    }
                    HlsDownloader.SegmentKind.MP4_FRAGMENT -> {
                        val box = String(signature, 4, 4, Charsets.US_ASCII)
                        box in setOf("styp", "moof", "sidx", "emsg")
                    }
                }
                if (!accepted) return null
                // Rewinds so the signature bytes are counted and written too.
                stream.reset()
            }
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                if (read == 0) continue
                total += read
                // Counts decrypted bytes, and a read that crosses the limit is never written.
                if (total > maxBytes) throw IllegalStateException("HLS 分片超过大小限制")
                output.write(buffer, 0, read)
                onBytes(read.toLong())
            }
        }
        // A transport stream is made of whole 188-byte packets.
        if (kind == HlsDownloader.SegmentKind.TRANSPORT && total % 188L != 0L) return null
        // For example, 376 bytes is two whole packets and passes.
        return null to total
    }
}
