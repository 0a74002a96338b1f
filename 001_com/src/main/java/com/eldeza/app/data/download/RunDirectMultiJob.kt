/*
 * Runs one worker of the direct multi-range download. Several copies run at once and share the
 * index counter, failure slot, valid map, byte total and file channel, so each chunk index is
 * handed out once. The valid map serves two roles: it marks chunks to skip on resume, and it holds
 * the hashes that verification later checks against.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import java.io.File
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.sync.withPermit

/** 直写多线程下载的单个工作协程
 *
 * 从共享计数器领取分片序号，跳过已有校验记录的分片；在
 * [DownloadManager.inflightLimiter] 限流下把该分片的 Range 直接写入 [channel]，
 * 同时计算 SHA-256。成功后把分片哈希追加到 manifest 并记入 [valid]；
 * 失败时只记录首个失败结果并停止领取。
 */
internal suspend fun runDirectMultiJob(
    failure: AtomicReference<ChunkResult?>,
    manager: DownloadManager,
    next: AtomicInteger,
    chunkCount: Int,
    valid: ConcurrentHashMap<Int, String>,
    chunkSize: Long,
    total: Long,
    part: File,
    id: Long,
    task: DownloadTaskEntity,
    channel: FileChannel,
    headers: Map<String, String>,
    downloaded: AtomicLong,
) {
    while (true) {
        // Another worker has already failed, so this one stops claiming chunks.
        if (failure.get() != null) break
        if (!manager.isTaskActive()) throw CancellationException("下载被取消")
        // getAndIncrement gives each index to one worker only; with chunkCount 4, the claim that
        // returns 4 ends this loop.
        val idx = next.getAndIncrement()
        if (idx >= chunkCount) break
        if (valid.containsKey(idx)) continue // 已有校验记录的分片无需重新下载

        val range = manager.chunkRange(idx, chunkSize, total) ?: return
        val digest = MessageDigest.getInstance("SHA-256")
        // A fresh per-chunk byte counter for the progress callback.
        val current = AtomicLong(0L)
        val result =
            manager.inflightLimiter.withPermit {
                manager.downloader.downloadRangeToChannel(
                    id = id,
                    url = task.url,
                    start = range.first,
                    end = range.last,
                    channel = channel,
                    headers = headers,
                    continueFromBytes = null,
                    digest = digest,
                    onBytes = chunkProgressCallback(manager, downloaded, total, id, current, task),
                )
            }
        // The hash goes to the manifest on disk before the in-memory map is updated.
        if (result == ChunkResult.OK) {
            val hex = toHexDigest(digest.digest())
            DirectPartManifest.appendDone(part, idx, hex)
            valid[idx] = hex
        } else {
            // compareAndSet keeps only the earliest failure; later failures are dropped.
            failure.compareAndSet(null, result)
            break
        }
    }
}
