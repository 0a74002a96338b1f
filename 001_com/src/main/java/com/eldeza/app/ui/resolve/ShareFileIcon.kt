/*
 * Draws a 20dp icon for a share file, centred in a box: a folder glyph tinted with the
 * onSecondaryContainer colour for directories, otherwise a generic file glyph tinted with
 * onSurfaceVariant. The class is itself a composable function value, so an instance fits any slot
 * typed @Composable () -> Unit.
 */
package com.eldeza.app.ui.resolve

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.network.model.ShareFile

/** 文件图标。 */
internal class ShareFileIcon(private val file: ShareFile) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(modifier = Modifier, contentAlignment = Alignment.Center) {
            // A null content description marks the icon as decorative, so accessibility services
            // skip it.
            Icon(
                if (file.isdir) Icons.Outlined.Folder else Icons.Outlined.InsertDriveFile,
                null,
                Modifier.size(20.dp),
                tint = if (file.isdir) MaterialTheme.colorScheme.onSecondaryContainer
                else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
