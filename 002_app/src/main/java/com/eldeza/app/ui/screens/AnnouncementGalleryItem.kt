/*
 * Renders an announcement's gallery images inside a lazy list item. Exactly one image gets its own
 * width-capped, shadowed view limited to maxImageHeight. Any other count, including zero, goes to
 * a wrapping FlowRow where each image is capped at the smaller of 160.dp and maxImageHeight. Each
 * image's click hands its own URL to onImageClick.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.eldeza.app.ui.components.RemoteImage

/**
 * Caps the width of the lone image only; the multi-image branch does not use it.
 */
private val DetailImageMaxWidth = 560.dp
/**
 * Upper bound on each image's height in the multi-image row, before it is further clamped by
 * maxImageHeight.
 */
private val GalleryImageHeight = 160.dp

internal class AnnouncementGalleryItem(
    private val galleryImages: List<String>,
    private val maxImageHeight: Dp,
    private val onImageClick: (String) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // An empty list fails this check and reaches the FlowRow branch, which then draws an empty
        // row that still has 12.dp top padding.
        if (galleryImages.size == 1) {
            val imageUrl = galleryImages.first()
            RemoteImage(
                url = imageUrl,
                contentDescription = null,
                modifier = Modifier
                    .widthIn(max = DetailImageMaxWidth)
                    .padding(top = 12.dp)
                    // 单图高度不超过 maxImageHeight，避免竖图溢出
                    .heightIn(max = maxImageHeight),
                shape = MaterialTheme.shapes.large,
                contentScale = ContentScale.Fit,
                enableShadow = true,
                onClick = { onImageClick(imageUrl) }
            )
        } else {
            // 多图并排展示，统一限制图片高度
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each lambda captures its own imageUrl, so a click reports the tapped image and
                // not the last one in the list.
                galleryImages.forEach { imageUrl ->
                    RemoteImage(
                        url = imageUrl,
                        contentDescription = null,
                        shape = MaterialTheme.shapes.large,
                        // 使用 Fit，图片完整显示不裁切
                        contentScale = ContentScale.Fit,
                        maxHeight = minOf(GalleryImageHeight, maxImageHeight),
                        onClick = { onImageClick(imageUrl) }
                    )
                }
            }
        }
    }
}
