package com.eldeza.app.data.download

private const val TAG = "YunX-DL"

private const val CHUNK_RETRIES = 3

private const val RANGE_RETRIES = 4

internal const val BUFFER_SIZE = 65536

private const val MERGE_BUFFER_SIZE = 1024 * 1024

private const val HEX_CHARS = "0123456789abcdef"

/** 字节数组转小写 HEX 串（SHA-256 digest 即 64 字符）——分段进度清单比对/存档都要用 */
internal fun ByteArray.toHexDigest(): String {
    val sb = StringBuilder(size * 2)
    for (b in this) {
        // Masking with 0xFF maps a signed byte to 0..255; e.g. -1 becomes 255, written as "ff".
        val v = b.toInt() and 0xFF
        sb.append(HEX_CHARS[v ushr 4]).append(HEX_CHARS[v and 0xF])
    }
    return sb.toString()
}
