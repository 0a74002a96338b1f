package com.eldeza.app.orb

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

// Polls until none of the item's own (not shared) tasks has status 1.
internal suspend fun waitForSharedTasks(core: OrbCore, item: OrbItem, sharedIds: Set<Long>) {
    // Each pass re-reads the flow's first emission, then waits 25 ms.
    while (core.manager.tasks.first().any { it.id in item.taskIds && it.id !in sharedIds && it.status == 1 }) delay(25)
}
