/*
 * Suspends until every job in the given list has completed.
 */
package com.eldeza.app.orb

import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

internal suspend fun awaitPending(pending: List<Job>) {
  pending.joinAll()
}
