/*
 * Runs one worker of a ranged parallel download. The worker first claims main chunks by index from
 * a shared counter and downloads each into its own part file under a shared concurrency limiter.
 * It then keeps pulling extra byte ranges from the elastic allocator until none remain. All
 * workers read and write the same atomics, maps and results array, so progress, digests, the first
 * failure message and the range-ignored count are shared. Setting fallback stops both loops in
 * every worker at its next check, and cancellation is always rethrown rather than recorded as a
 * failure.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withPermit

/**
 * 下载 worker 的循环体。
 *
 * 先按序领取主分片（[nextIdx]），用 `manager.inflightLimiter` 限流总并发；主分片领完后
 * 从 [ElasticAllocator] 领取弹性区间继续下载。[fallback] 置位时两段循环都收手。
 *
 * 可变上下文（`inflightChunks / downloaded / failReason / rangeIgnoredCount / results /
 * elasticResults / task / lastPersistAt` 等）通过共享的原子容器与 `ConcurrentHashMap` 引用传入，
 * 各 worker 操作的是同一份状态。
 */
internal suspend fun CoroutineScope.runDownloadWorker(
    fallback: AtomicBoolean,
    nextIdx: AtomicInteger,
    mainPoolCount: Int,
    manager: DownloadManager,
    elasticAllocator: ElasticAllocator,
    workerIndex: Int,
    inflightChunks: ConcurrentHashMap<String, InflightChunk>,
    chunkDir: File,
    partDigests: ConcurrentHashMap<String, String>,
    id: Long,
    elasticResults: ConcurrentHashMap<String, ChunkResult>,
    rangeIgnoredCount: AtomicInteger,
    failReason: AtomicReference<String?>,
    chunkSize: Long,
    total: Long,
    results: Array<ChunkResult?>,
    sources: List<DownloadSource>,
    downloaded: AtomicLong,
    speedRecorder: DownloadManager.SpeedRecorder,
    task: Ref.ObjectRef<DownloadTaskEntity>,
    lastPersistAt: AtomicLong,
    actualWorkers: Int
) {
    // 主循环：按序领取主分片，用 inflightLimiter 限流总并发
    while (!fallback.get()) {
        // getAndIncrement hands each main chunk index to exactly one worker, even when several
        // workers run at once; once the index reaches mainPoolCount, this worker moves to the
        // elastic loop.
        val i = nextIdx.getAndIncrement()
        if (i >= mainPoolCount) break
        // 错开起步：按序号递增延迟，最多 8 × 25ms
        if (i > 0) delay(minOf(i, 8).toLong() * 25L)
        manager.inflightLimiter.withPermit {
            // Fallback may have been set while this worker waited for a permit, so it is checked
            // again here; returning early leaves results[i] unwritten.
            if (fallback.get()) return@withPermit
            // Example: with chunkSize=100, total=250 and i=2, s=200 and e=min(299, 249)=249, so
            // the last chunk is clipped to 50 bytes.
            val s = i * chunkSize
            val e = minOf(s + chunkSize - 1, total - 1)
            // 便捷诊断：注册到 inflight（key=m{i+1}，i 从 0 起，显示从 1 起），finally 移除
            val chunkKey = "m${i + 1}"
            // The size is the inclusive range length e - s + 1, and workerIndex records which
            // worker owns the chunk for diagnostics.
            val chunkTrk = InflightChunk(s, e - s + 1, workerIndex)
            inflightChunks[chunkKey] = chunkTrk
            val partFile = File(chunkDir, "part_$i")
            // 边下载边算摘要：每块一份 MessageDigest，传入 downloadChunk 累算；
            // 仅本块成功(OK)才取摘要 put 进 partDigests。
            val partDigest = manager.newPartDigest(partFile)
            // The source is chosen from the chunk's start offset, so every byte range maps to one
            // URL and header set.
            val src = DownloadManager.sourceOf(sources, chunkSize, s)
            val r = try {
                manager.downloader.downloadChunk(
                    id, src.url, s, e, partFile, src.headers,
                    preempt = chunkTrk.preempt,            // 抢占信号
                    chunkKey = chunkTrk.start.toString(),   // blockId 锚定 start
                    digest = partDigest
                ) { n -> manager.recordWorkerBytes(
                    n, chunkTrk, downloaded, total, speedRecorder, id, task, lastPersistAt,
                    elasticAllocator, actualWorkers) }
            } catch (ce: CancellationException) {
                throw ce  // 取消优先级最高
            } catch (e: Exception) {
                // compareAndSet(null, …) keeps only the first failure message across all workers,
                // and later failures leave it unchanged.
                failReason.compareAndSet(null,
                    "分片 ${i + 1}/$mainPoolCount：${e.message ?: e.javaClass.simpleName}")
                ChunkResult.FAILED
            } finally {
                // Removal runs after success, failure or cancellation, so a finished chunk never
                // stays listed as in flight.
                inflightChunks.remove(chunkKey)
            }
            // Only a successful chunk with a non-null digest is recorded, keyed by part file name
            // so the entry can be matched to its file later.
            if (r == ChunkResult.OK && partDigest != null) {
                partDigests[partFile.name] = partDigest.digest().toHexDigest()
            }

            // 被抢占过的分片结束后打一条区间日志：结果/已收/时长/共抢占次数（未被抢不打，控噪）
            if (chunkTrk.preemptCount > 0) {
                DownloadDebugLog.record(id, "抢占结果",
                    "分片=$chunkKey worker#$workerIndex 结果=${r.name} " +
                    "已收=${manager.diagSize(chunkTrk.bytes.get())}/${manager.diagSize(chunkTrk.size)} " +
                    "用时=${chunkTrk.elapsedMs / 1000}s 共抢占${chunkTrk.preemptCount}次")
            }
            // Each slot is written by at most one worker, because each index is claimed only once.
            results[i] = r
            when (r) {
                ChunkResult.RANGE_IGNORED -> {
                    val ig = rangeIgnoredCount.incrementAndGet()
                    Log.w("YunX-DL", "runTask: id=$id 分片${i + 1} 检测到服务器忽略Range（累计 $ig/3）")
                    // 不立即 fallback：累计 3 次才触发
                    if (ig >= 3) fallback.compareAndSet(false, true)
                }
                // If the catch above already stored a message, this generic one is discarded.
                ChunkResult.FAILED -> failReason.compareAndSet(null, "分片 ${i + 1}/$mainPoolCount 下载失败")
                else -> {}
            }
        }
    }

    // 弹性追加循环：主分片领完后从 ElasticAllocator 继续领取区间下载，每段结果写 elasticResults；
    // fallback 时收手。
    while (!fallback.get()) {
        // A null from take means no range is left to fetch, so this worker ends.
        val seg = elasticAllocator.take() ?: break
        val segStart = seg.first
        val segEnd = seg.last
        // Result keys use both start and end, while the in-flight key below uses only the start.
        val segKey = "${segStart}_$segEnd"
        // 弹性段同样注册到 inflightChunks 供诊断可见（key 带 @ 区别于主分片，finally 移除）
        val segTrk = InflightChunk(segStart, segEnd - segStart + 1, workerIndex)
        inflightChunks["seg@$segStart"] = segTrk
        // 弹性区间写独立的 .part 文件，配独立 MessageDigest
        val segPartFile = File(chunkDir, "seg_${segStart}_$segEnd.part")
        val segDigest = manager.newPartDigest(segPartFile)
        // 弹性段同样受 inflightLimiter 限流
        val r = try {
            // Here the try wraps the permit, so an exception thrown while waiting for a permit is
            // also mapped to FAILED; under fallback the segment is recorded as FAILED without
            // downloading.
            manager.inflightLimiter.withPermit {
                if (fallback.get()) return@withPermit ChunkResult.FAILED  // fallback 时不再起新弹性段
                val src = DownloadManager.sourceOf(sources, chunkSize, segStart)
                manager.downloader.downloadChunk(
                    id, src.url, segStart, segEnd, segPartFile, src.headers,
                    preempt = segTrk.preempt,
                    chunkKey = segTrk.start.toString(),  // 弹性段同样锚定 start
                    digest = segDigest
                ) { n ->
                    manager.recordWorkerBytes(n, segTrk, downloaded, total, speedRecorder, id, task,
                        lastPersistAt, elasticAllocator, actualWorkers)
                }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // Unlike the main loop, no exception message is kept; only the generic message in the
            // FAILED branch below can reach failReason.
            ChunkResult.FAILED
        } finally {
            inflightChunks.remove("seg@$segStart")
        }
        // 成功段把摘要 put 进 partDigests
        if (r == ChunkResult.OK && segDigest != null) {
            partDigests[segPartFile.name] = segDigest.digest().toHexDigest()
        }
        // 被抢占过的弹性分片结束后打一条区间日志（同主分片）
        if (segTrk.preemptCount > 0) {
            DownloadDebugLog.record(id, "抢占结果",
                "分片=seg@$segStart worker#$workerIndex 结果=${r.name} " +
                "已收=${manager.diagSize(segTrk.bytes.get())}/${manager.diagSize(segTrk.size)} " +
                "用时=${segTrk.elapsedMs / 1000}s 共抢占${segTrk.preemptCount}次")
        }
        // Every segment's outcome is stored, including failures, so the caller can tell which
        // elastic ranges completed.
        elasticResults[segKey] = r
        when (r) {
            ChunkResult.RANGE_IGNORED -> {
                // 与主分片共用计数器，累计 3 次触发 fallback
                val ig = rangeIgnoredCount.incrementAndGet()
                Log.w("YunX-DL", "runTask: id=$id 弹性区间 $segKey 检测到服务器忽略Range（累计 $ig/3）")
                if (ig >= 3) fallback.compareAndSet(false, true)
            }
            ChunkResult.FAILED -> failReason.compareAndSet(null, "弹性区间 $segStart-$segEnd 下载失败")
            else -> {}
        }
    }
}
