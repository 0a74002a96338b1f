/*
 * Waits up to five seconds for the item's previous run to stop. If the item is still current, it
 * then retries; if the wait timed out (null), it posts a waiting detail instead.
 */
package com.eldeza.app.orb

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun OrbCore.retryAfterDelay(item: OrbItem, revision: Long) {
    try {
        val stopped = withTimeoutOrNull(5_000) { waitForRunStop(item, revision) }
        // Stop here if the item was superseded, is pending removal, has left items, or the core is
        // closing.
        if (item.actionRevision != revision || item.removalPending ||
            item !in items || closing) return
        item.waitingRetry = null
        if (stopped == true) retry(item)
        else item.detail = "上一轮正在停止，请稍后继续"
    } finally {
        // Runs on every exit, including cancellation, and clears only this revision's marker.
        if (item.waitingRetry == revision) item.waitingRetry = null
    }
}
