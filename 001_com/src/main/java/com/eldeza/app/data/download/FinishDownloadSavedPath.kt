/*
 * Merges the downloaded chunk files into a destination opened through DownloadSaver, optionally
 * hashing the merged stream with SHA-256, and commits the destination only after the chunk digests
 * and the total size check out. The single entry point is invoke. It opens the destination,
 * streams the chunks through manager.downloader.mergeChunksToStream, and writes the merge
 * percentage into manager._stats as bytes are written. mergeLastPercent and mergeLastAtMs are Ref
 * holders supplied by the caller, so updates made here are shared with whoever else holds them. On
 * any exception the destination is aborted, the stats for this id are reset, and the exception is
 * rethrown.
 */
package com.eldeza.app.data.download

import com.eldeza.app.util.Log
import java.io.File
import java.security.DigestOutputStream
import java.security.MessageDigest
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class FinishDownloadSavedPath(
    private val fileName: String,
    private val saveDir: String,
    private val fullShaEnabled: Boolean,
    private val id: Long,
    private val total: Long,
    private val manager: DownloadManager,
    private val chunkFiles: List<File>,
    private val mergeTotal: Long,
    private val mergeLastPercent: Ref.IntRef,
    private val mergeLastAtMs: Ref.LongRef,
    private val expectedDigests: Map<String, String>,
) {
                suspend operator fun invoke(scope: CoroutineScope): String {
                        // A null destination is treated as an unusable download directory, so the
                        // method fails before any byte is written.
                        val dest = DownloadSaver.openDestination(fileName, saveDir)
                                ?: throw IllegalStateException("无法创建下载目标（下载目录不可用）")
                        // Everything that runs once the destination exists is inside this try, so
                        // any failure, including a null output stream, reaches abort below.
                        try {
                            val out = dest.open()
                                    ?: throw IllegalStateException("无法打开下载目标输出流")
                            // ===== SHA-256 流式校验 =====
                            val digest = if (fullShaEnabled) {
                                // The digest is created only when fullShaEnabled is set; otherwise
                                // the raw stream is written with no hashing.
                                MessageDigest.getInstance("SHA-256")
                            } else null
                            // mergedWrite is whatever mergeChunksToStream returns, because use
                            // returns its lambda's result; it is checked below against total as
                            // the merged byte count.
                            val mergedWrite = out.let { raw ->
                                val wrapped = digest?.let { DigestOutputStream(raw, it) } ?: raw
                                // use closes the wrapping stream, and the raw stream beneath it,
                                // even when the merge throws partway.
                                wrapped.use { out ->
                                        manager.downloader.mergeChunksToStream(
                                                chunkFiles = chunkFiles,
                                                output = out,
                                                onWritten = { written ->
                                                        val pct = if (mergeTotal > 0) (written * 100 / mergeTotal).toInt() else 0
                                                        if (pct != mergeLastPercent.element) {
                                                            // Only a change of whole percent triggers an update;
                                                            // for example, with mergeTotal 2000 and written
                                                            // 1010, pct is 50. When mergeTotal is 0, pct stays
                                                            // 0.
                                                            mergeLastPercent.element = pct
                                                            mergeLastAtMs.element = System.currentTimeMillis()
                                                            // If this id has no stats entry yet, a default
                                                            // DownloadStats is used, and only its mergePercent
                                                            // is replaced.
                                                            manager._stats.update { prev ->
                                                                val p = prev[id] ?: DownloadStats()
                                                                prev + (id to p.copy(mergePercent = pct))
                                                            }
                                                        }
                                                },
                                                onChunkVerified = { chunk, chunkDigest ->
                                                        // 校验分片摘要是否与下载时一致
                                                        val expected = expectedDigests[chunk.name]
                                                        if (expected != null && expected != chunkDigest) {
                                                            // This branch is reached only when an expected
                                                            // digest is recorded for the chunk and it differs;
                                                            // chunks with no recorded digest are not checked.
                                                            Log.e("YunX-DL", "finishDownload: id=$id 分片校验失败 ${chunk.name} 期望=$expected 实际=$chunkDigest")
                                                            DownloadDebugLog.record(id, "分片校验失败", "${chunk.name} 内容与下载时不一致（期望 $expected 实际 $chunkDigest）")
                                                            // Throwing inside the callback stops the merge and
                                                            // sends control to the catch, which aborts the
                                                            // destination.
                                                            throw IllegalStateException("分片 ${chunk.name} 校验失败：内容与下载时不一致（已拒绝保存损坏文件）")
                                                        }
                                                },
                                        )
                                }
                            }
                            // ===== SHA-256 校验=====
                            digest?.let {
                                // The digest is read after use has closed the stream, so it covers
                                // every byte written; the hash is only logged here and is not
                                // compared.
                                val actual = it.digest().toHexDigest()
                                DownloadDebugLog.record(id, "全量校验", "SHA-256=$actual 共 $mergedWrite 字节")
                            }
                            // The size check is skipped when total is 0 or less; for example,
                            // total 5000 with mergedWrite 4990 fails.
                            if (total > 0 && mergedWrite != total) {
                                DownloadDebugLog.record(id, "校验失败", "期望 $total 字节，实际 $mergedWrite 字节（拒绝保存损坏文件）")
                                throw IllegalStateException(
                                        "文件大小校验失败：期望 $total 字节，实际 $mergedWrite 字节（已拒绝保存损坏文件）"
                                )
                            }
                            // The destination is committed only after all the checks have passed.
                            dest.commit()
                            return dest.path
                        } catch (e: Exception) {
                            // abort discards the partial destination; this method does not delete
                            // the chunk files.
                            dest.abort()
                            // The exception's class name is used when it has no message.
                            val reason = e.message ?: e.javaClass.simpleName
                            DownloadDebugLog.record(
                                    id,
                                    "合并失败",
                                    "$reason（已删除半成品，分片保留可重试）",
                            )
                            // This replaces the id's stats with a fresh DownloadStats, which
                            // clears any merge percent shown.
                            manager._stats.update { prev ->
                                prev + (id to DownloadStats())
                            }
                            // The exception is rethrown so the caller still sees the failure after
                            // cleanup.
                            throw e
                        }
                }
}
