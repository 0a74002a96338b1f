package com.eldeza.app.ui.screens

import androidx.compose.runtime.Composable
import com.eldeza.app.data.network.video.VideoParseResult

/**
 * Lazy list item showing the meta block of the parse result.
 */
@Composable
internal fun MetaBlockItem(
    result: VideoParseResult,
) {
    // Takes no index, so it fits a single-item slot rather than an indexed block.
    VideoMetaBlock(result = result)
}
