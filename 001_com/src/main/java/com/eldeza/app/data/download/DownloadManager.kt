package com.eldeza.app.data.download

private const val TAG = "YunX-DL"

// 解析计划串中的 chunks/total/main 数值
internal val PLAN_CHUNKS = Regex("chunks=(\\d+)")
/**
 * These patterns capture digits only, so a match is never negative, though a long digit run can
 * overflow Long.
 */
internal val PLAN_TOTAL = Regex("total=(\\d+)")
internal val PLAN_MAIN = Regex("main=(\\d+)")

private const val RANGE_WORKERS_CAP = 8
private const val DASH_CHUNK_MIN = 2L * 1024 * 1024
private const val DASH_MAX_CHUNKS = 1024                     // 分片总数上限
private const val DASH_CHUNK_ATTEMPTS = 2
private const val PARALLEL_MIN_BYTES = 4L * 1024 * 1024
private const val PREEMPT_TICK_MS = 5_000L
private const val PREEMPT_COOLDOWN_MS = 10_000L
private const val PREEMPT_MIN_REMAIN = 128L * 1024
private const val PREEMPT_MAX = 3
private const val PREEMPT_PER_TICK = 2
private const val PREEMPT_ENDGAME_INFLIGHT = 3
private const val PREEMPT_ENDGAME_MIN_AGE_MS = 3_000L
private const val RANGE_IGNORED_TOLERANCE = 3
