/*
 * Hands a saved capture to saveCapture together with the capture's cookies, and includes stored
 * only when the platform is PAN123, C139 or XUNLEI.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.network.SharePlatform
import com.eldeza.app.data.network.video.VideoPlatform

internal suspend fun OrbBrowserCapture.onCaptureSaved(
    share: SharePlatform?,
    extra: Pair<String, String>,
    video: VideoPlatform?,
    core: OrbCore,
    item: OrbItem,
) {
    saveCapture(
        extra,
        share,
        video,
        core,
        item,
        cookies,
        stored.takeIf {
            // Any other platform, and a null share, gets an empty stored value through orEmpty.
            share == SharePlatform.PAN123 ||
                share == SharePlatform.C139 ||
                share == SharePlatform.XUNLEI
        }.orEmpty(),
    )
}
