/*
 * Bundles what a parser extracted from one link: the source platform, the post's metadata, and its
 * media list.
 */
package com.eldeza.app.data.network.video

data class VideoParseResult(
    val platform: VideoPlatform,
    val title: String,
    val author: String = "",
    val avatar: String = "",
    val cover: String = "",
    val text: String = "",
    val timestampSeconds: Long = 0,
    val url: String = "",
    val medias: List<VideoMedia> = emptyList(),
    val notice: String = ""
) {
    /**
     * Recounted on every read by scanning medias; AUDIO items fall in neither count.
     */
    val videoCount: Int get() = medias.count { it.kind == VideoMediaKind.VIDEO }

    val imageCount: Int get() = medias.count { it.kind == VideoMediaKind.IMAGE }
}
