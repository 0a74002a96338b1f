/*
 * Draws the 18 dp outlined folder icon, labelled "在文件夹中显示" and tinted primary, as a singleton
 * composable exposed through lambda17.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsDownloadScreenKt9 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The icon shows no text of its own, so the content description is the label that
        // accessibility services read out.
        Icon(
            imageVector = Icons.Outlined.Folder,
            contentDescription = "在文件夹中显示",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
