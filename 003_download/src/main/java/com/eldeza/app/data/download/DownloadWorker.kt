/*
 * Runs one worker of a chunked download until its shared sources run dry or fallback is set. The
 * worker first claims fixed-size chunks from the main pool through the shared nextIdx counter,
 * then takes ranges from elasticAllocator. Each segment is downloaded while holding an
 * inflightLimiter permit, into its own part file with its own digest. While it runs, the segment
 * is listed in inflightChunks and reports bytes through recordWorkerBytes. Outcomes go to results
 * by index or to elasticResults by "start_end". The counters, fallback and failReason are shared
 * by all workers, so the first failure message is kept and three Range-ignored results in total
 * stop all claiming.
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withPermit

// ====================================================================================
// 分块下载 worker 主体（runTask 内 launch 的协程块）。
// 先从主池按序领取分片，主池耗尽后再从弹性分配器领取区间；在途段数受 inflightLimiter 限制。
// ====================================================================================
internal suspend fun DownloadManager.runDownloadWorker(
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
    total: Long?,
    task: Ref.ObjectRef<DownloadTaskEntity>,
    headers: MutableMap<String, String>,
    results: Array<ChunkResult>,
    downloaded: AtomicLong,
    speedRecorder: DownloadManager.SpeedRecorder,
    lastPersistAt: AtomicLong,
    actualWorkers: Int
) {
    // 主池：所有 worker 通过原子计数按序领取分片索引，下标达 mainPoolCount 即停，之后转为弹性线程。
    // ---- 主池线程 ----
    while (true) {
        if (fallback.get()) break              // 已降级则停止领取
        val idx = nextIdx.getAndIncrement()       // 原子抓取下一个索引
        // getAndIncrement also runs for the index that ends the loop, so nextIdx can end above
        // mainPoolCount; that index is simply never used.
        if (idx >= mainPoolCount) break        // 主池已尽，转弹性线程
        // 错开各分片的启动时间
        if (idx > 0) delay(minOf(idx.toLong(), 8L) * 25L)
        val chunkKey = "m" + (idx + 1)        // 诊断用：m1..mN 对应分片序号
        // inflight 限流：限制同时在途的段数
        inflightLimiter.withPermit {
            // 拿到许可后再检查降级状态——等待期间可能已降级
            if (fallback.get()) return@withPermit
            // For example, with chunkSize 1,000,000, idx 2 and total 2,500,000, the chunk covers
            // 2,000,000..2,499,999, which is 500,000 bytes. The `!!` makes a known total a
            // precondition.
            val start = idx * chunkSize
            val end = minOf(start + chunkSize - 1, total!!.toLong() - 1)
            // recordWorkerBytes updates this object, and its preempt value is handed to the
            // downloader.
            val seg = InflightChunk(start, end - start + 1, workerIndex)
            inflightChunks[chunkKey] = seg

            // 每段使用独立的 part 文件
            val partFile = File(chunkDir, "part_$idx")
            // 为该段创建独立的 part 摘要，由 downloadChunk 在写入时更新
            val digest = newPartDigest(partFile)

            // CancellationException is rethrown so coroutine cancellation propagates instead of
            // being counted as a failed chunk.
            val segResult = try {
                downloader.downloadChunk(
                    id, task.element.url, start, end, partFile, headers, seg.preempt, digest,
                    onBytes = { bytes ->
                        recordWorkerBytes(
                            bytes, seg, downloaded, total!!, speedRecorder, id, task,
                            lastPersistAt, elasticAllocator, actualWorkers
                        )
                    }
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 单段异常：记录首个失败原因，该段按失败处理
                failReason.compareAndSet(null, "分片 ${idx + 1}/$mainPoolCount：${e.message ?: e.javaClass.simpleName}")
                // Because failReason is only set from null, this exception text wins over the
                // generic message set further down.
                ChunkResult.FAILED
            } finally {
                // 段结束（正常/异常）一律移除诊断项
                inflightChunks.remove(chunkKey)
            }

            // 成功段按 part 文件名登记其摘要
            if (segResult == ChunkResult.OK && digest != null) {
                // The digest is read only on success, so failed or range-ignored parts leave no
                // entry in partDigests.
                partDigests[partFile.name] = digest.digest().toHexDigest()
            }

            // The debug record is written only for segments that were preempted, and elapsed time
            // is shown in whole seconds.
            if (seg.preemptCount > 0) {
                DownloadDebugLog.record(
                    id, "抢占结果",
                    "分片=$chunkKey worker#$workerIndex 结果=${segResult.name} " +
                            "已收=${diagSize(seg.bytes.get())}/${diagSize(seg.size)} " +
                            "用时=${seg.elapsedMs / 1000}s 共抢占${seg.preemptCount}次"
                )
            }

            // Each index is handed out once by getAndIncrement, so exactly one worker writes each
            // slot of results.
            results[idx] = segResult
            when (segResult) {
                ChunkResult.RANGE_IGNORED -> {
                    val c = rangeIgnoredCount.incrementAndGet()
                    Log.w("YunX-DL", "runTask: id=$id 分片${idx + 1} 检测到服务器忽略Range（累计 $c/3）")
                    // The count is shared with the elastic loop, and compareAndSet means only the
                    // crossing that reaches 3 flips fallback.
                    if (c >= 3) fallback.compareAndSet(false, true)   // 累计 3 次后触发降级
                }
                ChunkResult.FAILED -> failReason.compareAndSet(null, "分片 ${idx + 1}/$mainPoolCount 下载失败")
                else -> {}
            }
        }
    }
    // ---- 弹性线程 ----
    // 主池耗尽后，从弹性分配器领取区间
    while (true) {
        if (fallback.get()) break              // 已降级则停止领取
        // seg.first and seg.last are inclusive bounds, so 0..99 gives a size of 100.
        val seg = elasticAllocator.take() ?: break   // 无可分配区间 → 退出
        val segStart = seg.first
        val segEnd = seg.last
        // segmentId names both the part file and the elasticResults key, while chunkKey is used
        // only for inflightChunks.
        val segmentId = "${segStart}_$segEnd"
        val chunkKey = "seg@$segStart"
        val segInflight = InflightChunk(segStart, segEnd - segStart + 1, workerIndex)
        inflightChunks[chunkKey] = segInflight

        val segFile = File(chunkDir, "seg_$segmentId.part")
        // 弹性段同样创建 part 摘要
        val segDigest = newPartDigest(segFile)

        // Unlike the main pool, the segment is listed in inflightChunks before waiting for a
        // permit. Taking the permit inside try lets finally remove the entry on every path.
        val segResult = try {
            inflightLimiter.withPermit {
                // If fallback was set during the wait, the segment is counted as FAILED and is not
                // downloaded.
                if (fallback.get()) {
                    ChunkResult.FAILED
                } else {
                    downloader.downloadChunk(
                        id, task.element.url, segStart, segEnd, segFile, headers, segInflight.preempt, segDigest,
                        onBytes = { bytes ->
                            recordWorkerBytes(
                                bytes, segInflight, downloaded, total!!, speedRecorder, id, task,
                                lastPersistAt, elasticAllocator, actualWorkers
                            )
                        }
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Elastic exceptions keep no message, so only the generic range text below can reach
            // failReason.
            ChunkResult.FAILED
        } finally {
            inflightChunks.remove(chunkKey)
        }

        if (segResult == ChunkResult.OK && segDigest != null) {
            // 弹性段摘要同样按 part 文件名登记
            partDigests[segFile.name] = segDigest.digest().toHexDigest()
        }

        if (segInflight.preemptCount > 0) {
            DownloadDebugLog.record(
                id, "抢占结果",
                "分片=$chunkKey worker#$workerIndex 结果=${segResult.name} " +
                        "已收=${diagSize(segInflight.bytes.get())}/${diagSize(segInflight.size)} " +
                        "用时=${segInflight.elapsedMs / 1000}s 共抢占${segInflight.preemptCount}次"
            )
        }

        elasticResults[segmentId] = segResult
        when (segResult) {
            // 弹性段的 RANGE_IGNORED 同样计入 3 次累积
            ChunkResult.RANGE_IGNORED -> {
                val c = rangeIgnoredCount.incrementAndGet()
                Log.w("YunX-DL", "runTask: id=$id 弹性区间 $segmentId 检测到服务器忽略Range（累计 $c/3）")
                if (c >= 3) fallback.compareAndSet(false, true)   // 累计 3 次后触发降级
            }
            ChunkResult.FAILED -> failReason.compareAndSet(null, "弹性区间 $segStart-$segEnd 下载失败")
            else -> {}
        }
    }
}
