/*
 * Failure from parsing a link, tagged with a category for userMessage.
 */
package com.eldeza.app.data.network.video

class VideoParseException(
    val kind: VideoParseErrorKind,
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
