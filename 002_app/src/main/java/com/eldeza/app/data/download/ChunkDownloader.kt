/*
 * Downloads byte ranges through a TransferEngine, either into a per-chunk part file resumed at its
 * current length or into a caller's FileChannel at the range's own offset, and later concatenates
 * part files into one output stream. Engine results map to ChunkResult through toChunkResult.
 * doChunkAttempt is the single-try step of the part-file path and returns null when a whole
 * download fails, leaving retries to its caller. mergeChunksToStream hashes each part while
 * copying it.
 */
package com.eldeza.app.data.download

import com.eldeza.app.util.Log
import com.talnoro.core.TransferEngine
import java.io.File
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient

private const val TAG = "YunX-DL"

private const val CHUNK_RETRIES = 3

private const val RANGE_RETRIES = 4

internal const val BUFFER_SIZE = 65536

/**
 * One merge buffer of 1 MiB, allocated per merge call and reused for every chunk file.
 */
private const val MERGE_BUFFER_SIZE = 1024 * 1024

private const val HEX_CHARS = "0123456789abcdef"

/** 字节数组转小写 HEX 串（SHA-256 digest 即 64 字符）——分段进度清单比对/存档都要用 */
internal fun ByteArray.toHexDigest(): String {
    val sb = StringBuilder(size * 2)
    for (b in this) {
        // Masking with 0xFF undoes sign extension: byte 0xAB becomes 171, high nibble 10 gives 'a'
        // and low nibble 11 gives 'b'.
        val v = b.toInt() and 0xFF
        sb.append(HEX_CHARS[v ushr 4]).append(HEX_CHARS[v and 0xF])
    }
    return sb.toString()
}

/**
 * 分片下载器：Range 请求写入分片文件或直接写入目标文件的指定位置，并负责分片合并。
 *
 * HTTP 层是 [TransferEngine]（Content-Range 校验、抢占换连接、按位置写入、摘要），
 * 这里把它的结果映射为 [ChunkResult]，并提供按 part 文件续传的外层重试（[downloadChunkLoop]）。
 */
class ChunkDownloader(clientProvider: () -> OkHttpClient) {
    private val engine = TransferEngine(clientProvider)

    /**
     * 下载 [start]..[end]（含）到 [partFile]，从 `partFile.length()` 处续传。
     * [end] 为 [Long.MAX_VALUE] 表示总长未知：整段重新下载。
     */
    suspend fun downloadChunk(
        taskId: Long,
        url: String,
        start: Long,
        end: Long,
        partFile: File,
        headers: Map<String, String>,
        preempt: AtomicBoolean? = null,
        digest: MessageDigest? = null,
        chunkKey: String = "",
        onBytes: suspend (Long) -> Unit,
    ): ChunkResult = downloadChunkLoop(partFile, start, end, taskId, url, headers, chunkKey, preempt, digest, onBytes)

    /** 一次尝试；null 表示未决（由 [downloadChunkLoop] 决定是否再试）。 */
    internal suspend fun doChunkAttempt(
        taskId: Long,
        url: String,
        reqStart: Long,
        end: Long,
        unknownTotal: Boolean,
        partFile: File,
        headers: Map<String, String>,
        chunkKey: String,
        existing: Long,
        preempt: AtomicBoolean?,
        contentDigest: MessageDigest?,
        onBytes: suspend (Long) -> Unit,
    ): ChunkResult? {
        // Parents come first because FileChannel.open with CREATE cannot create missing
        // directories.
        partFile.parentFile?.mkdirs()
        if (unknownTotal) {
            // 总长未知无法续传：整段重下，摘要从头算。
            contentDigest?.reset()
            // An expected length of 0 means unknown length; failure gives null rather than FAILED,
            // so the caller decides whether to try again.
            return if (engine.whole(taskId, url, partFile, headers, 0L, onBytes)) ChunkResult.OK else null
        }
        // The channel is opened without TRUNCATE_EXISTING, so bytes already in the part file
        // survive and the engine writes from position existing onward; use closes the channel when
        // range returns or throws.
        val result = FileChannel.open(partFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
            engine.range(taskId, url, reqStart, end, channel, existing, headers, preempt, contentDigest, chunkKey, onBytes)
        }
        return result.toChunkResult()
    }

    /** 把 [start]..[end]（含）写入 [channel] 的同一位置。 */
    suspend fun downloadRangeToChannel(
        taskId: Long,
        url: String,
        start: Long,
        end: Long,
        channel: FileChannel,
        headers: Map<String, String>,
        preempt: AtomicBoolean? = null,
        chunkKey: String = "",
        digest: MessageDigest? = null,
        onBytes: suspend (Long) -> Unit,
    ): ChunkResult = engine.range(taskId, url, start, end, channel, start, headers, preempt, digest, chunkKey, onBytes)
        .toChunkResult()

    /** 总长探测（先 `bytes=0-0`，再 HEAD）；未知时 null。 */
    suspend fun probeSize(url: String, headers: Map<String, String>): Long? = engine.size(url, headers)

    /** 整流下载（不带 Range）到 [file]；[expected] ≤ 0 表示长度未知。 */
    suspend fun downloadWhole(
        taskId: Long,
        url: String,
        file: File,
        headers: Map<String, String>,
        expected: Long,
        onBytes: suspend (Long) -> Unit,
    ): Boolean = engine.whole(taskId, url, file, headers, expected, onBytes)

    /**
     * 按顺序把 [chunkFiles] 拼接写入 [output]，逐块算 SHA-256 交给 [onChunkVerified]
     * （抛异常即中止合并），每写一段回报累计字节。返回写入总字节数。
     */
    fun mergeChunksToStream(
        chunkFiles: List<File>,
        output: OutputStream,
        onWritten: (Long) -> Unit,
        onChunkVerified: (File, String) -> Unit,
    ): Long {
        val buffer = ByteArray(MERGE_BUFFER_SIZE)
        var written = 0L
        for (chunk in chunkFiles) {
            // A fresh digest per chunk keeps each hash limited to that chunk's own bytes.
            val digest = MessageDigest.getInstance("SHA-256")
            chunk.inputStream().use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                    written += read
                    // Reports the running total, not the block size: two 1 MiB chunks read in full
                    // blocks give 1 MiB, then 2 MiB.
                    onWritten(written)
                }
            }
            // The chunk is already fully written to output when this runs, so a throwing callback
            // aborts the merge with that chunk's bytes already in the stream.
            onChunkVerified(chunk, digest.digest().toHexDigest())
        }
        Log.d(TAG, "mergeChunksToStream: ${chunkFiles.size} 块共 $written 字节")
        return written
    }

    /**
     * Without an else branch this when must list every TransferEngine.Result value.
     */
    private fun TransferEngine.Result.toChunkResult(): ChunkResult = when (this) {
        TransferEngine.Result.COMPLETE -> ChunkResult.OK
        TransferEngine.Result.NO_RANGE -> ChunkResult.RANGE_IGNORED
        TransferEngine.Result.FAILED -> ChunkResult.FAILED
    }
}
