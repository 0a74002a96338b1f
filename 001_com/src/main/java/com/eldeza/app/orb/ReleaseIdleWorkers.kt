/*
 * Suspends while core's worker pool releases the workers it treats as idle.
 */
package com.eldeza.app.orb

internal suspend fun OrbCore.releaseIdleWorkers() {
  workers.releaseIdle()
}
