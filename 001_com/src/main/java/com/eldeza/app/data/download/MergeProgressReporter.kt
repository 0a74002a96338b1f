/*
 * Adapts merge progress reporting to a (Long) -> Unit callback: each call passes the written byte
 * count, the fixed total, manager and id, and the shared last-percent and last-time refs to
 * reportMergeProgress.
 */
package com.eldeza.app.data.download

import kotlin.jvm.internal.Ref

private class MergeProgressReporter(
    private val mergeTotal: Long,
    private val mergeLastPercent: Ref.IntRef,
    private val mergeLastAtMs: Ref.LongRef,
    private val manager: DownloadManager,
    private val id: Long,
) : (Long) -> Unit {
    override fun invoke(written: Long) {
        reportMergeProgress(
            mergeTotal = mergeTotal,
            mergeLastPercent = mergeLastPercent,
            mergeLastAtMs = mergeLastAtMs,
            manager = manager,
            id = id,
            written = written,
        )
    }
}
