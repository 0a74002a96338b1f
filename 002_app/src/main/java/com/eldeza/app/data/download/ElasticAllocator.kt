package com.eldeza.app.data.download

import kotlin.ranges.LongRange

/**
 * 弹性分块分配器：worker take 时根据「剩余字节数 + 近期测速」按需决定块大小。
 *
 *   - 远没到结尾时 → 块大小按每 worker 测速 × TARGET_SECONDS 估算，
 *     裁到 [MIN_ELASTIC_BLOCK, MAX_ELASTIC_BLOCK]；无测速时用 [chunkSize] 裁到同一区间。
 *   - 末段 take 时若剩余字节 ≤ workers × 基础块大小 → 块大小取 剩余 / workers，
 *     裁到 [MIN_TAIL_BLOCK, 基础块大小]，让多余 worker 能拿到片段而不是「最后一块独占」。
 */
internal class ElasticAllocator(
    private val total: Long,
    private val elasticStart: Long,
    private val workers: Int,
    /** 原始 chunkSize（仅作为测速为 0 时的兜底估算） */
    private val chunkSize: Long,
) {
    private val lock = Any()
    private var nextStart: Long = elasticStart

    /** 近期累计下载速度（B/s），由外部写入，worker take 时读取 */
    @Volatile
    var recentSpeedBps: Long = 0L

    /**
     * Worker 取块：
     * - 剩余字节 > workers × 基础块大小时：
     *   按测速估算的基础块大小分配
     * - 剩余字节 ≤ workers × 基础块大小时（最后一公里）：
     *   把剩余字节摊到 workers 个 worker（不让末块独占），但下限仍是 MIN_TAIL_BLOCK
     *   防止一次取太碎让 HTTP 请求 overhead 压过有效载荷
     */
    fun take(): LongRange? = synchronized(lock) {
        if (nextStart >= total) return null
        val remaining = total - nextStart
        val base = baseBlockSize()
        val workersCount = workers.coerceAtLeast(1)
        // For example, 1 MB left with 4 workers and a 4 MB base gives 1 MB / 4 = 256 KB each, not
        // one 1 MB block for a single worker. The result can't exceed base, which is at least 256
        // KB, so coerceIn always gets a valid range.
        val size = if (remaining <= workersCount * base) {
            // 末段：剩余摊给所有 worker，避免单 worker 独占最后一块
            (remaining / workersCount).coerceIn(MIN_TAIL_BLOCK, base)
        } else {
            base
        }
        val s = nextStart
        // Ranges are inclusive; the clamp stops the last block from running past total.
        val e = (s + size - 1L).coerceAtMost(total - 1L)
        nextStart = e + 1L
        s..e
    }

    private fun baseBlockSize(): Long {
        val perWorker = (recentSpeedBps / workers.coerceAtLeast(1)).coerceAtLeast(0L)
        return if (perWorker <= 0L) {
            chunkSize.coerceIn(MIN_ELASTIC_BLOCK, MAX_ELASTIC_BLOCK)
        } else {
            (perWorker * TARGET_SECONDS).coerceIn(MIN_ELASTIC_BLOCK, MAX_ELASTIC_BLOCK)
        }
    }

    /**
     * 将 nextStart 推进到指定值（只向前推进，不会回退）
     */
    fun skipTo(start: Long) = synchronized(lock) {
        // Moving only forward keeps ranges already handed out from being issued again.
        if (start > nextStart) nextStart = start
    }

    companion object {
        /** 单次分配块上限 4MB */
        const val MAX_ELASTIC_BLOCK: Long = 4_194_304L

        /** 单次分配块下限 256KB：再小 HTTP 请求 overhead 占比太高 */
        const val MIN_ELASTIC_BLOCK: Long = 262_144L

        /** 末段切块下限 64KB（仅在剩余字节 ≤ workers × 基础块大小时生效） */
        const val MIN_TAIL_BLOCK: Long = 65_536L

        /** 块完成周期目标（秒）：每 worker 速度 × 5s 作为块大小（再裁到上下限） */
        const val TARGET_SECONDS: Long = 5L
    }
}
