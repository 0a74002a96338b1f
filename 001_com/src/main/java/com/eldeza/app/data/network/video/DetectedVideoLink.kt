package com.eldeza.app.data.network.video

/** 识别出的视频链接。 */
data class DetectedVideoLink(
    val platform: VideoPlatform,
    val kind: String,
    val id: String,
    val url: String,
    val isShortLink: Boolean = false,
)
