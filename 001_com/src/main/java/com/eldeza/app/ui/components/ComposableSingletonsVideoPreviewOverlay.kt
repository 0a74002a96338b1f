/*
 * Holds two composable lambdas that both draw a white rounded close icon for dismissing a video
 * preview, stored in an object so each is built only once.
 */
package com.eldeza.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsVideoPreviewOverlay {
    /**
     * The tint is fixed to white here and does not follow the surrounding content color.
     */
    val lambda1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "关闭预览",
            tint = Color.White
        )
    }
    /**
     * Draws the same icon as lambda1, but it is a separate instance.
     */
    val lambda2: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "关闭预览",
            tint = Color.White
        )
    }
}
