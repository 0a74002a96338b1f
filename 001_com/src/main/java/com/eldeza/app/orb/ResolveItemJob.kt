/*
 * Runs the core's resolve step for one item as a private suspending job.
 */
package com.eldeza.app.orb

private suspend fun OrbCore.resolveItemJob(item: OrbItem) {
    resolve(item)
}
