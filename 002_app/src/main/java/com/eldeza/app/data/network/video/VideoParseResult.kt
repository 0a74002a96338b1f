/*
 * Holds one parsed share link: its platform, post details and the media list. The video and image
 * counts are derived from that list.
 */
package com.eldeza.app.data.network.video

data class VideoParseResult(
    val platform: VideoPlatform,
    val title: String,
    val author: String = "",
    val avatar: String = "",
    val cover: String = "",
    val text: String = "",
    val timestampSeconds: Long = 0L,
    val url: String = "",
    val medias: List<VideoMedia> = emptyList(),
    val notice: String = "",
    /** 可选清晰度，与 [selectedQn] 配套 */
    val qualities: List<VideoQuality> = emptyList(),
    val selectedQn: Int = 0
) {
    /**
     * Recounted from medias on every read, so each copy reports its own list.
     */
    val videoCount: Int get() = medias.count { it.kind == VideoMediaKind.VIDEO }
    val imageCount: Int get() = medias.count { it.kind == VideoMediaKind.IMAGE }
}
