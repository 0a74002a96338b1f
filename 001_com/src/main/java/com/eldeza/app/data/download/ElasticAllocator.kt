/*
 * Hands out consecutive, non-overlapping inclusive byte ranges from elasticStart up to total to
 * several workers, one take call at a time under a lock. The range size follows recentSpeedBps,
 * which callers update from outside, and ranges shrink near the end so that the workers finish
 * together. skipTo lets callers move the cursor forward past bytes that are already handled.
 */
package com.eldeza.app.data.download

import kotlin.math.min
import kotlin.ranges.LongRange

/**
 * 弹性分段分配器：从 elasticStart 起对剩余区间动态分配。
 * 块大小按 5 秒规划并限制在 256KB~4MB 范围内。
 * 末块（剩余区间不超过 块大小×线程数）改为 (剩余/线程数)，且不小于 64KB。
 */
internal class ElasticAllocator(
    private val total: Long,
    private val elasticStart: Long,
    private val workers: Int,
    private val chunkSize: Long,
) {
    private val lock = Any()
    private var nextStart = elasticStart

    /** 最近窗口速度（字节/秒） */
    @Volatile
    var recentSpeedBps: Long = 0L

    /**
     * 动态分块大小：
     * - 优先按 5 秒规划（speed/workers * 5）
     * - 范围约束在 256KB~4MB
     * - 无速度数据时回落到 chunkSize（仍受范围约束）
     */
    private fun computeBlockSize(): Long {
        val perThreadSpeed = (recentSpeedBps / workers.coerceAtLeast(1)).coerceAtLeast(0)
        if (perThreadSpeed <= 0L) return chunkSize.coerceIn(MIN_ELASTIC_BLOCK, MAX_ELASTIC_BLOCK)
        // 8 MB/s over 4 workers gives 2 MB/s × 5 s = 10 MB, clamped to 4 MB; 100 KB/s over 4
        // workers gives 125 KB, raised to 256 KB.
        return (perThreadSpeed * TARGET_SECONDS).coerceIn(MIN_ELASTIC_BLOCK, MAX_ELASTIC_BLOCK)
    }

    fun take(): LongRange? {
        synchronized(lock) {
            if (nextStart >= total) return null
            val remaining = total - nextStart
            val blockSize = computeBlockSize()
            val workerCount = workers.coerceAtLeast(1)
            // 末块策略：剩余区间不超过 blockSize × workerCount 时，按 remaining / workerCount 均分。
            val tailThreshold = blockSize * workerCount
            // With 1 MB left, a 4 MB block and 4 workers, 1 MB is under 16 MB, so each range is
            // 256 KB.
            val size = if (remaining <= tailThreshold) {
                (remaining / workerCount).coerceIn(MIN_TAIL_BLOCK, blockSize)
            } else {
                blockSize
            }
            // A size above remaining, for example from the 64 KB floor, is cut off at total - 1.
            val end = min(nextStart + size - 1, total - 1)
            val start = nextStart
            nextStart = end + 1
            return LongRange(start, end)
        }
    }

    /**
     * 把分配起点推进到 start（只前进不后退）。
     */
    fun skipTo(start: Long) {
        synchronized(lock) {
            // Only moves forward, so ranges already handed out are never handed out again.
            if (start > nextStart) nextStart = start
        }
    }

    companion object {
        const val TARGET_SECONDS = 5L
        const val MIN_ELASTIC_BLOCK = 256L * 1024
        const val MAX_ELASTIC_BLOCK = 4L * 1024 * 1024
        const val MIN_TAIL_BLOCK = 64L * 1024
    }
}
