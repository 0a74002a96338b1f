/*
 * Downloads one HLS transport segment into a file, decrypting with the optional cipher, and
 * returns its byte count. A null or zero result raises an error.
 */
package com.eldeza.app.data.download

import java.io.File

import okhttp3.HttpUrl

/**
 * The output stream is closed by use even when the download throws.
 */
internal suspend fun fetchSegmentSize(
    file: File,
    segment: HttpUrl,
    credentialOrigin: HttpUrl,
    encryption: HlsDownloader.SegmentCipher?,
): Long = file.outputStream().use { output ->
    HlsDownloader.downloadSegment(
        segment,
        credentialOrigin,
        emptyMap(),
        output,
        // per-segment size cap (512 MiB)
        536_870_912L,
        HlsDownloader.SegmentKind.TRANSPORT,
        encryption,
        ::segmentNoOpBytes,
    )?.takeIf { it > 0L } ?: error("HLS 视频片段不完整")
}
