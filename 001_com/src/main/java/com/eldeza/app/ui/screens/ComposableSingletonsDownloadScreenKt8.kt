/*
 * Draws the 18 dp outlined refresh icon labelled "重试" as a singleton composable exposed through
 * lambda16.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsDownloadScreenKt8 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The tint uses the theme's error colour, so this icon stands apart from the
        // primary-tinted pause, resume and folder icons.
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = "重试",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }
}
