package com.eldeza.app.ui.screens

import com.eldeza.app.data.gopeed.GopeedEngine

/** Fetches the Gopeed kernel version. */
internal class VersionLookup {
    /**
     * Runs in the caller's context, and any failure reaches the caller.
     */
    suspend operator fun invoke(): String = GopeedEngine.version()
}
