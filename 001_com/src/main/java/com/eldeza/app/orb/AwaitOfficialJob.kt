/*
 * Suspends until the item's official job finishes, or returns null at once when there is none.
 */
package com.eldeza.app.orb

internal suspend fun awaitOfficialJob(item: OrbItem) = item.officialJob?.join()
