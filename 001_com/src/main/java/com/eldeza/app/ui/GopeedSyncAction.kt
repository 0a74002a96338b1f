/*
 * Runs GopeedEngine.syncInstalledState once per invoke call, suspending the caller until it
 * returns.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.gopeed.GopeedEngine
import kotlinx.coroutines.CoroutineScope

internal class GopeedSyncAction {
    suspend fun invoke(scope: CoroutineScope) {
        GopeedEngine.syncInstalledState()
    }
}
