/*
 * Polls every 25 ms until both item busy flags clear.
 */
package com.eldeza.app.orb

import kotlinx.coroutines.delay

internal suspend fun waitUntilIdle(item: OrbItem): Boolean {
    while (item.externalRunning || item.selectionSaving) delay(25)
    return true
}
