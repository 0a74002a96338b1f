/*
 * Handles taps on the image viewer. A double tap restores initialScale and clears the pan. A
 * single tap checks the tap position with insideImage, using the current scale, offset, image size
 * and view center, and dismisses when that check returns false.
 */
package com.eldeza.app.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectImageTaps(
    initialScale: Float,
    absScale: MutableFloatState,
    offset: MutableState<Offset>,
    onDismiss: () -> Unit,
    imageW: Float,
    imageH: Float,
    viewCenter: Offset
) {
    // Because onDoubleTap is set, onTap fires only after the double-tap timeout passes with no
    // second tap.
    detectTapGestures(
        // 双击恢复初始缩放并清除偏移
        onDoubleTap = {
            absScale.floatValue = initialScale
            offset.value = Offset.Zero
        },
        // 单击图片以外的区域时关闭弹层
        onTap = { tapOffset ->
            val inside = insideImage(imageW, imageH, viewCenter, absScale, offset, tapOffset)
            if (!inside) onDismiss()
        }
    )
}
