/*
 * Holds Compose state for the clipboard share-link prompt. show() sets a pending detection, open()
 * moves it into openRequest, and consumeOpen() hands it out once and then clears it. Both fields
 * use mutableStateOf, so composables that read them recompose when they change.
 */
package com.eldeza.app.ui.clipboard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.eldeza.app.data.network.SharePlatform
import java.awt.Frame

/**
 * 剪贴板分享链接弹窗的共享状态。
 */
object ClipboardLinkController {
    var pending: ClipboardDetection? by mutableStateOf(null)
        private set
    var openRequest: ClipboardDetection? by mutableStateOf(null)
        private set

    var mainWindow: Frame? = null

    fun show(detection: ClipboardDetection) {
        pending = detection
    }

    fun dismiss() {
        pending = null
    }

    fun open() {
        // The value is captured before it is cleared, so calling open() with nothing pending sets
        // openRequest to null.
        val detection = pending
        pending = null
        openRequest = detection
    }

    fun consumeOpen(): ClipboardDetection? {
        val detection = openRequest
        openRequest = null
        return detection
    }

    /**
     * This when is exhaustive over SharePlatform, so a new enum value will not compile until it
     * gets a label here.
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
