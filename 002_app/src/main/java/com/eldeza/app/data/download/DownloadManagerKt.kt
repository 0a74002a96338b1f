package com.eldeza.app.data.download

/** Log tag for all download engine diagnostics (filter in logcat: `YunX-DL`). */
private const val TAG = "YunX-DL"

/**
 * Each regex captures one digit run, e.g. "chunks=12" gives "12".
 */
internal val PLAN_CHUNKS = Regex("chunks=(\\d+)")
internal val PLAN_TOTAL = Regex("total=(\\d+)")
internal val PLAN_MAIN = Regex("main=(\\d+)")

/**
 * Upper bound on parallel workers for ranged HTTP.
 */
private const val RANGE_WORKERS_CAP = 8
/** Minimum chunk width (2 MiB). */
private const val DASH_CHUNK_MIN = 2L * 1024 * 1024
/** Parallel worker cap for fragmented media. */
private const val DASH_WORKERS_CAP = 32
/** Max fragmented-media chunks. */
private const val DASH_MAX_CHUNKS = 1024
/** Per-chunk HTTP attempts. */
private const val DASH_CHUNK_ATTEMPTS = 2
/** Below this total, a single stream is used instead of chunks. */
private const val PARALLEL_MIN_BYTES = 4L * 1024 * 1024
/** Stagger parallel worker start. */
private const val STAGGER_CAP = 8
private const val STAGGER_MS = 25L
/** Work-stealing poll. */
private const val PREEMPT_TICK_MS = 5_000L
private const val PREEMPT_COOLDOWN_MS = 10_000L
/**
 * 131_072 bytes = 128 KiB.
 */
private const val PREEMPT_MIN_REMAIN = 131_072L
private const val PREEMPT_MAX = 3
/** Max slots freed per tick. */
private const val PREEMPT_PER_TICK = 2
private const val PREEMPT_ENDGAME_INFLIGHT = 3
private const val PREEMPT_ENDGAME_MIN_AGE_MS = 3_000L
/** Repeats tolerated before an origin is treated as ignoring range requests. */
private const val RANGE_IGNORED_TOLERANCE = 3
