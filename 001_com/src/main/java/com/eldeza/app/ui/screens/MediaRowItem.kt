/*
 * Renders one media row of a parse result, binding download and video preview to the media at the
 * given index, while image preview is passed through unchanged.
 */
package com.eldeza.app.ui.screens

import androidx.compose.runtime.Composable
import com.eldeza.app.data.network.video.VideoMedia
import com.eldeza.app.data.network.video.VideoParseResult

/**
 * Lazy list item showing one media row of the parse result.
 */
@Composable
internal fun MediaRowItem(
    result: VideoParseResult,
    onDownloadMedia: (VideoMedia) -> Unit,
    onPreviewImage: (String, Map<String, String>) -> Unit,
    onPreviewVideo: (VideoMedia) -> Unit,
    index: Int,
) {
    // The index must lie within result.medias, or this lookup throws.
    val media = result.medias[index]
    MediaRow(
        index = index,
        media = media,
        onDownloadMedia = { onDownloadMedia(media) },
        onPreviewImage = onPreviewImage,
        onPreviewVideo = { onPreviewVideo(media) },
    )
}
