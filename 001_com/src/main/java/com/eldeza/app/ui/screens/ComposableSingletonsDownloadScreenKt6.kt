/*
 * Draws the 18 dp outlined pause icon, labelled "暂停" for accessibility and tinted with the theme's
 * primary colour, as a singleton composable exposed through lambda14.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsDownloadScreenKt6 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The tint reads MaterialTheme.colorScheme at call time, so it follows whichever theme
        // encloses the call site.
        Icon(
            imageVector = Icons.Outlined.Pause,
            contentDescription = "暂停",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
