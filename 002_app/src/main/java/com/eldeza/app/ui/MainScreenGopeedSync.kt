/*
 * When invoked, asks the Gopeed engine to sync installed state.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.gopeed.GopeedEngine

private class MainScreenGopeedSync {
    operator fun invoke() {
        GopeedEngine.syncInstalledState()
    }
}
