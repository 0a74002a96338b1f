/*
 * Loads the image for the target's URL and publishes it as the produced state value.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap

private suspend fun ProduceStateScope<ImageBitmap?>.produce(target: ImageTarget) {
    value = loadImage(target.url)
}
