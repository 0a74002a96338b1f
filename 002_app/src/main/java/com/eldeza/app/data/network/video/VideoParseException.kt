/*
 * Parse failure carrying a VideoParseErrorKind that userMessage uses to choose user-facing text.
 */
package com.eldeza.app.data.network.video

class VideoParseException(
    val kind: VideoParseErrorKind,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
