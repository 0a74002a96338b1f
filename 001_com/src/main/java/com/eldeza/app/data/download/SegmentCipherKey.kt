package com.eldeza.app.data.download

import okhttp3.Response

internal class SegmentCipherKey {
    /**
     * Only a body of exactly 16 bytes yields a key.
     */
    suspend operator fun invoke(response: Response): ByteArray? {
        if (!response.isSuccessful) return null
        val body = response.body ?: return null
        // Read one byte past the key length so an oversized key is rejected.
        return body.byteStream().readNBytes(17).takeIf { it.size == 16 }
    }
}
