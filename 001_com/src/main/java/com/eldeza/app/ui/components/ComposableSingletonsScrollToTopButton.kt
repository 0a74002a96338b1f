/*
 * Keeps the scroll-to-top arrow icon as a single composable lambda in an object, so callers reuse
 * one instance instead of creating a new lambda on each composition.
 */
package com.eldeza.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsScrollToTopButton {
    /**
     * The 2 dp bottom padding nudges the arrow upward inside whatever slot hosts it.
     */
    val lambda1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.KeyboardArrowUp,
            contentDescription = "返回顶部",
            modifier = Modifier.padding(bottom = 2.dp)
        )
    }
}
