/*
 * Shows one row's move action: an outlined move-folder icon, an 8 dp gap, then a label with
 * dirName inside it.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.MoveHereLabel(dirName: String) {
    // The icon has no content description, so accessibility services read only the label that
    // follows.
    Icon(
        Icons.Outlined.DriveFileMove,
        contentDescription = null,
        modifier = Modifier.Companion.size(
            18.dp
        ),
    )
    Spacer(Modifier.Companion.width(8.dp))
    Text("移动到此处（$dirName）")
}
