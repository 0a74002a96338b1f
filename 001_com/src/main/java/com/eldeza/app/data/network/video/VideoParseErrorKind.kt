/*
 * Categories of parse failure; userMessage picks the user-facing text from these.
 */
package com.eldeza.app.data.network.video

enum class VideoParseErrorKind {
    BLOCKED,
    NOT_FOUND,
    NETWORK,
    UNSUPPORTED,
    UNKNOWN
}
