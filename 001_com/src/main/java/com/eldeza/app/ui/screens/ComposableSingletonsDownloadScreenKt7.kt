/*
 * Draws the 18 dp outlined play-arrow icon, labelled "继续" and tinted primary, as the resume
 * counterpart of the pause icon in object 6. It is exposed through lambda15.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Being an object, it has exactly one instance, so every use of lambda15 shares it.
 */
object ComposableSingletonsDownloadScreenKt7 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Outlined.PlayArrow,
            contentDescription = "继续",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
