/*
 * Takes the manager's first task-list emission once and applies it to item states.
 */
package com.eldeza.app.orb

import kotlinx.coroutines.flow.first

internal suspend fun OrbCore.syncTaskStates() {
    updateTaskStates(manager.tasks.first())
}
