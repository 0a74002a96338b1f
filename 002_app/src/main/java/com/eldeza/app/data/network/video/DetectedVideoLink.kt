/*
 * Carries a detected link's platform, kind, id, URL and short-link flag.
 */
package com.eldeza.app.data.network.video

data class DetectedVideoLink(
    val platform: VideoPlatform,
    val kind: String,
    val id: String,
    val url: String,
    val isShortLink: Boolean = false,
)
