/*
 * Holds an environment-variable switch and one lazily created native browser client built on the
 * app data directory.
 */
package com.eldeza.app.orb

import com.eldeza.app.AppContext

object OrbNativeBrowser {
    val enabled: Boolean
        get() = System.getenv("SHIQU_NATIVE_BROWSER") == "1"

    val client: OrbNativeBrowserClient by lazy { createClient() }

    private fun createClient(): OrbNativeBrowserClient {
        return OrbNativeBrowserClient(AppContext.dataDir)
    }
}
