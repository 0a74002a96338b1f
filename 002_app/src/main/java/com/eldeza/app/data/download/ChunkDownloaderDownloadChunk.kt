/*
 * Downloads one byte range into a part file, resuming from the part file's current length on each
 * of up to seven attempts. Each attempt is delegated to doChunkAttempt. A definite result ends the
 * loop. A preemption or a transient IOException leads to another attempt, and only the transient
 * error waits a growing delay first.
 */
package com.eldeza.app.data.download

import com.eldeza.app.util.Log
import com.talnoro.core.SourceRejected
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun ChunkDownloader.downloadChunkLoop(
    partFile: File,
    start: Long,
    end: Long,
    taskId: Long,
    url: String,
    headers: Map<String, String>,
    chunkKey: String,
    preempt: AtomicBoolean?,
    contentDigest: MessageDigest?,
    onBytes: suspend (Long) -> Unit
): ChunkResult {
    val maxAttempts = 7
    repeat(maxAttempts) { attempt ->
        // 协程已取消：抛出 CancellationException 向上传播
        if (!currentCoroutineContext().isActive) {
            throw CancellationException("下载被取消")
        }
        // The part file's length is the resume offset: with start 1000 and 400 bytes already
        // written, the request starts at 1400.
        val existing = partFile.length()
        val reqStart = start + existing
        // An end of Long.MAX_VALUE marks an open-ended range, so no completeness check is possible
        // and needed becomes -1.
        val unknownTotal = end == Long.MAX_VALUE
        val needed = if (unknownTotal) -1L else end - start + 1
        if (!unknownTotal && existing >= needed) return ChunkResult.OK
        var preempted = false
        val got: ChunkResult? = try {
            doChunkAttempt(
                taskId, url, reqStart, end, unknownTotal, partFile, headers,
                chunkKey, existing, preempt, contentDigest, onBytes
            )
        } catch (e: SourceRejected) {
            // 来源拒绝（401/403/429）换连接也没用，交给上层停止重试。
            throw e
        } catch (e: PreemptedException) {
            // Clearing the flag lets the next connection be preempted again.
            preempt?.set(false)
            preempted = true
            Log.w(
                "YunX-DL",
                "downloadChunk: task=$taskId 慢连接被抢占，换连接续传（已收 ${partFile.length()} 字节）"
            )
            null // 换连接：不 sleep，立刻下一轮续传
        } catch (e: IOException) {
            // An IOException raised while the preempt flag is set is treated as the preemption
            // cutting the connection, not as a failure.
            if (preempt != null && preempt.get()) {
                preempt.set(false)
                preempted = true
                Log.w(
                    "YunX-DL",
                    "downloadChunk: task=$taskId 抢占生效（连接已掐断），换连接续传（已写 ${partFile.length()} 字节）"
                )
                null
            } else {
                Log.w("YunX-DL", "downloadChunk: task=$taskId 尝试${attempt + 1} IO异常: ${e.message}")
                // 协程已取消：转换为 CancellationException 向上传播
                if (!currentCoroutineContext().isActive) {
                    throw CancellationException("下载被取消", e)
                }
                null // 普通 IOException：计入重试，走退避
            }
        }

        // got 非 null 即有结论；null = 未决（抢占重连 / 瞬时IO）
        when (got) {
            ChunkResult.OK -> return ChunkResult.OK
            ChunkResult.FAILED -> return ChunkResult.FAILED
            ChunkResult.RANGE_IGNORED -> return ChunkResult.RANGE_IGNORED
            null -> Unit
        }
        // got == null：抢占重连不退避，瞬时IO 退避后重试
        if (!preempted && attempt < maxAttempts - 1) {
            // The delay grows 500, 1000, 1500 ms and so on, capped at 3000 ms, and the last
            // attempt skips it.
            delay((500L * (attempt + 1)).coerceAtMost(3000L))
        }
    }
    // Reached when all seven attempts end unresolved, including attempts that were preempted.
    return ChunkResult.FAILED
}
