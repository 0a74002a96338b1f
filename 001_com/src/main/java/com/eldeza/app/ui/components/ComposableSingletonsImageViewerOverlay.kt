/*
 * Holds one composable lambda built from ImageViewerOverlayLambda1 in a singleton.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsImageViewerOverlay {
    /**
     * Built once when the object initializes, so every reader shares this same instance.
     */
    val lambda1: ComposableLambda =
        composableLambdaInstance(230727299, false, ImageViewerOverlayLambda1)
}
