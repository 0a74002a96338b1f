/*
 * Holds one parsed media item and its request headers; fields not set keep defaults of -1 size,
 * false, or empty strings and maps.
 */
package com.eldeza.app.data.network.video

data class VideoMedia(
    val url: String,
    val kind: VideoMediaKind,
    val fileName: String = "",
    val size: Long = -1,
    val isHls: Boolean = false,
    val headers: Map<String, String> = emptyMap(),
    val quality: String = "",
    val audioUrl: String = "",
    val audioHeaders: Map<String, String> = emptyMap(),
    val motionUrl: String = "",
    val previewUrl: String = ""
)
