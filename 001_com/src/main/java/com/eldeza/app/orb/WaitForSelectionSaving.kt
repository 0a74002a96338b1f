/*
 * Suspends, checking every 25 ms, until the item's selectionSaving flag becomes false.
 */
package com.eldeza.app.orb

import kotlinx.coroutines.delay

internal suspend fun waitForSelectionSaving(item: OrbItem) { while (item.selectionSaving) delay(25) }
