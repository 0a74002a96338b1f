/*
 * Hands the page to OrbPublicVideo to resolve a public video target, which may be null.
 */
package com.eldeza.app.orb

internal suspend fun resolveDirectMedia(page: String): OrbPublicVideo.Target? =
    OrbPublicVideo.resolve(page)
