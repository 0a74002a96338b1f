package com.eldeza.app.data.network.video

/** One downloadable media item. */
data class VideoMedia(
    val url: String,
    val kind: VideoMediaKind,
    val fileName: String = "",
    val size: Long = -1L,
    val isHls: Boolean = false,
    val headers: Map<String, String> = emptyMap(),
    val quality: String = "",
    /** Separate audio stream. */
    val audioUrl: String = "",
    val audioHeaders: Map<String, String> = emptyMap(),
    /** Motion clip URL. */
    val motionUrl: String = "",
    /** Static preview image. */
    val previewUrl: String = "",
)
