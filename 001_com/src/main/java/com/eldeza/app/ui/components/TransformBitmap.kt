/*
 * produce sets the produceState value to whatever loadImage returns for the target's url,
 * including null.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap

internal class TransformBitmap(private val target: GitHubMarkdownImageTransformer.ImageTarget) {
    suspend fun produce(scope: ProduceStateScope<ImageBitmap?>) {
        scope.value = GitHubMarkdownImageTransformer.loadImage(target.url)
    }
}
