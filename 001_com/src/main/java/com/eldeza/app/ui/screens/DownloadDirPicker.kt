/*
 * Suspends until the desktop directory picker returns a path or null.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.util.DesktopActions

suspend fun pickDownloadDir(): String? {
    return DesktopActions.pickDirectory()
}
