/*
 * Resolves a browser target from the item's URL and its intent, with any leading "browser-"
 * removed (e.g. "browser-video" becomes "video").
 */
package com.eldeza.app.orb

internal suspend fun resolveBrowserTarget(item: OrbItem): OrbBrowserMedia.Target =
    OrbBrowserMedia.resolve(item.url, item.intent.removePrefix("browser-"))
