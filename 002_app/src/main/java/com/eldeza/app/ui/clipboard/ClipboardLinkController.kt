package com.eldeza.app.ui.clipboard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.eldeza.app.data.network.SharePlatform
import java.awt.Frame

/**
 * Clipboard-share notification state plus a reference to the app's main window.
 * A detection is posted via [show] and exposed as Compose state.
 */
object ClipboardLinkController {
    /**
     * Backed by Compose state so readers recompose on change, and only this object can assign it.
     */
    var pending: ClipboardDetection? by mutableStateOf(null)
        private set

    /** A detection the user asked to open. Consumed once via [consumeOpen]. */
    var openRequest: ClipboardDetection? by mutableStateOf(null)
        private set

    /** The app's main window. */
    var mainWindow: Frame? = null

    fun show(detection: ClipboardDetection) { pending = detection }

    fun dismiss() { pending = null }

    /** "Open": moves the pending detection into the open request. */
    fun open() {
        val d = pending
        // Clearing pending hides the notice. With nothing pending, any unconsumed open request is
        // overwritten with null.
        pending = null
        openRequest = d
    }

    /** Read-and-clear the open request; only returns a value once per [open] call. */
    fun consumeOpen(): ClipboardDetection? {
        val d = openRequest
        openRequest = null
        return d
    }

    /**
     * The when has no else branch, so adding a SharePlatform value fails compilation until it is
     * named here.
     */
    fun platformName(platform: SharePlatform): String = when (platform) {
        SharePlatform.QUARK -> "夸克"
        SharePlatform.UC -> "UC"
        SharePlatform.XUNLEI -> "迅雷"
        SharePlatform.BAIDU -> "百度"
        SharePlatform.C139 -> "139"
        SharePlatform.PAN123 -> "123"
        SharePlatform.PAN115 -> "115"
        SharePlatform.GUANGYA -> "光鸭"
        SharePlatform.ILANZOU -> "蓝奏云优享版"
        SharePlatform.LANZOU -> "蓝奏云"
        SharePlatform.GITHUB -> "GitHub"
    }
}
