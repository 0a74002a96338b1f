package com.eldeza.app.data.network.video

interface VideoParser {
    val platform: VideoPlatform

    // Default: null for a blank cookie, an empty string for any other
    suspend fun validateCookie(cookie: String): String? {
        return if (cookie.trim().isBlank()) null else ""
    }

    @Throws(VideoParseException::class)
    suspend fun parse(link: DetectedVideoLink, cookie: String): VideoParseResult
}
