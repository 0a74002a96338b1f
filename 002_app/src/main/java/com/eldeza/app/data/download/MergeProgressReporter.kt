/*
 * Wraps merge progress as a (Long) -> Unit callback: each call passes the bytes written so far to
 * DownloadManager.reportMergeProgress, along with the fixed total, the task id and the shared
 * last-percent and last-time refs.
 */
package com.eldeza.app.data.download

internal class MergeProgressReporter(
    private val mergeTotal: Long,
    private val mergeLastPercent: kotlin.jvm.internal.Ref.IntRef,
    private val mergeLastAtMs: kotlin.jvm.internal.Ref.LongRef,
    private val manager: DownloadManager,
    private val id: Long,
) : (Long) -> Unit {
    override fun invoke(writtenSoFar: Long) {
        DownloadManager.reportMergeProgress(
            mergeTotal = mergeTotal,
            mergeLastPercent = mergeLastPercent,
            mergeLastAtMs = mergeLastAtMs,
            manager = manager,
            id = id,
            writtenSoFar = writtenSoFar
        )
    }
}
