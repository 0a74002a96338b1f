/*
 * Draws the bitmap fitted to the view, then applies zoom and pan from shared state inside a
 * graphics layer. Gesture handlers that change absScale or offset then only update the layer, with
 * no new layout pass.
 */
package com.eldeza.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale

/**
 * 图片展示内容层。
 * 图片尚未加载时显示加载指示；加载后按相对适配倍率的缩放和当前偏移渲染图片。
 */
@Composable
internal fun ImageViewerContent(
    fitRatio: Float,
    absScale: MutableFloatState,
    offset: MutableState<Offset>,
    bitmap: State<ImageBitmap?>
) {
    // Reading bitmap.value here recomposes this content once the bitmap arrives.
    val bmp = bitmap.value
    if (bmp == null) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        return
    }
    Image(
        bitmap = bmp,
        contentDescription = null,
        contentScale = ContentScale.Fit,
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                // The layer scale is absScale divided by fitRatio, taking fitRatio as the scale
                // Fit already applies. For example, absScale 2 with fitRatio 0.5 draws at 4x the
                // fitted size. A fitRatio of zero or below falls back to 1.
                val rel = if (fitRatio > 0f) absScale.floatValue / fitRatio else 1f
                scaleX = rel
                scaleY = rel
                translationX = offset.value.x
                translationY = offset.value.y
                // A centered origin makes zoom grow around the middle of the view, while the
                // translation stays a plain pixel shift.
                transformOrigin = TransformOrigin.Center
            }
    )
}
