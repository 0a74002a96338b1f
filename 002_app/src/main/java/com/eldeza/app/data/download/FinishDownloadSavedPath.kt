/*
 * Merges the downloaded chunk files into one save destination and returns that destination's path.
 * When fullShaEnabled is set, it also hashes the whole output with SHA-256. The output stream is
 * handed to the downloader's mergeChunksToStream together with a progress listener and a per-chunk
 * check against expectedDigests. After the merge the written byte count is checked against total,
 * and only then is the destination committed. On any exception the destination is aborted, the
 * stats entry for id is reset and the exception is rethrown.
 */
package com.eldeza.app.data.download

import com.eldeza.app.util.Log

import java.io.File
import java.io.OutputStream
import java.security.DigestOutputStream
import java.security.MessageDigest

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.update

private class FinishDownloadSavedPath(
    private val fileName: String,
    private val saveDir: String,
    private val fullShaEnabled: Boolean,
    private val id: Long,
    private val total: Long,
    private val downloadManager: DownloadManager,
    private val chunkFiles: List<File>,
    private val mergeTotal: Long,
    private val mergeLastPercent: Ref.IntRef,
    private val mergeLastAtMs: Ref.LongRef,
    private val expectedDigests: Map<String, String>,
) {
    suspend fun invoke(): String {
        return finishDownloadSavedPath@ run {
            // A null destination raises an error here, before the try, so there is nothing yet to
            // abort.
            val dest = DownloadSaver.openDestination(fileName, saveDir)
                ?: error("无法创建下载目标（下载目录不可用）")
            try {
                val out = dest.open() ?: error("无法打开下载目标输出流")
                val fullDigest = if (fullShaEnabled) MessageDigest.getInstance("SHA-256") else null
                // With hashing off, the merge writes straight to out and no SHA-256 is computed.
                val sink: OutputStream = if (fullDigest != null) DigestOutputStream(out, fullDigest) else out
                // use closes the sink, and with it the wrapped stream, before the size check and
                // commit; written is the byte count returned by mergeChunksToStream.
                val written = sink.use { merged ->
                    MergeProgressListener(
                        mergeTotal, mergeLastPercent, mergeLastAtMs, downloadManager, id,
                    ).let { listener ->
                        downloadManager.downloader.mergeChunksToStream(
                            chunkFiles,
                            merged,
                            listener,
                            { part, actualHex ->
                                part.verifyChunkDigest(expectedDigests, id, actualHex)
                            },
                        )
                    }
                }
                if (fullDigest != null) {
                    // The digest is taken after the stream has closed, so it covers every merged
                    // byte; it is only logged, never compared.
                    val sha = fullDigest.digest().toHexDigest()
                    DownloadDebugLog.record(id, "全量校验", "SHA-256=$sha 共 $written 字节")
                }
                // A total of zero or less skips the check; for example, total 1000 with written
                // 990 fails here.
                if (total > 0 && written != total) {
                    DownloadDebugLog.record(
                        id, "校验失败",
                        "期望 $total 字节，实际 $written 字节（拒绝保存损坏文件）",
                    )
                    error(
                        "文件大小校验失败：期望 $total 字节，实际 $written 字节（已拒绝保存损坏文件）",
                    )
                }
                // The commit is reached only after the merge and every check have passed.
                dest.commit()
                dest.path
            } catch (e: Exception) {
                // This catch also covers a failed open, a chunk digest mismatch and the size
                // mismatch, so in each case the partial destination is aborted.
                dest.abort()
                DownloadDebugLog.record(
                    id, "合并失败",
                    "${e.message ?: e.javaClass.simpleName}（已删除半成品，分片保留可重试）",
                )
                // This replaces the stats for this id with a fresh DownloadStats.
                downloadManager._stats.update { it + (id to DownloadStats()) }
                throw e
            }
        }
    }
}

// Fails the merge when a chunk's digest differs from the one recorded at download time.
private fun File.verifyChunkDigest(expectedDigests: Map<String, String>, id: Long, hex: String) {
    // Digests are looked up by file name; a chunk with no recorded digest passes unchecked.
    val expected = expectedDigests[name]
    if (expected != null && expected != hex) {
        Log.e("YunX-DL", "finishDownload: id=$id 分片校验失败 $name 期望=$expected 实际=$hex")
        DownloadDebugLog.record(id, "分片校验失败", "$name 内容与下载时不一致（期望 $expected 实际 $hex）")
        error("分片 $name 校验失败：内容与下载时不一致（已拒绝保存损坏文件）")
    }
}
