/*
 * Polls every 30 ms until the external run stops or the revision changes, then always returns
 * true.
 */
package com.eldeza.app.orb

import kotlinx.coroutines.delay

internal suspend fun waitForRunStop(item: OrbItem, revision: Long): Boolean {
    while (item.externalRunning && item.actionRevision == revision) delay(30)
    return true
}
