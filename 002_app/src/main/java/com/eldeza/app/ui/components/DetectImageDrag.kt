/*
 * Pans the image by adding every drag delta to the shared offset state.
 */
package com.eldeza.app.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectImageDrag(offset: MutableState<Offset>) {
    detectDragGestures { change, dragAmount ->
        offset.value = offset.value + dragAmount
        // Consuming the change keeps other gesture handlers from also acting on this drag.
        change.consume()
    }
}
