/*
 * Asks the core to invalidate its preparation after an account action.
 */
package com.eldeza.app.orb

internal fun invalidateAfterAccountAction(core: OrbCore) {
    core.invalidatePreparation()
}
