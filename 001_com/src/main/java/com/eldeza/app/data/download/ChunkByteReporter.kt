/*
 * Each byte increment from one chunk goes to three places in turn: the chunk's own counter, the
 * shared moved total, and then the upstream callback.
 */
package com.eldeza.app.data.download

import java.util.concurrent.atomic.AtomicLong

/** 把同一分片内的增量字节上报给上游进度累计。 */
internal class ChunkByteReporter(
    private val diag: InflightChunk,
    private val moved: AtomicLong,
    private val onBytes: suspend (Long) -> Unit,
) {
        suspend fun run(bytes: Long) {
            diag.bytes.addAndGet(bytes)
            moved.addAndGet(bytes)
            onBytes(bytes)
        }
}
