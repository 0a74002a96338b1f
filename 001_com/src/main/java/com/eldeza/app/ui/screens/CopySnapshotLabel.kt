/*
 * Draws a "copy snapshot" label: a 16dp copy icon, a 6dp gap, then the text, emitted in that order
 * into whatever layout calls it.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object CopySnapshotLabel {
    @Composable
    fun Content(scope: RowScope) {
      // A null contentDescription makes accessibility services skip the icon, so only the text
      // beside it is read out.
      Icon(modifier = Modifier.size(16.dp), imageVector = Icons.Outlined.ContentCopy, contentDescription = null)
      // The width modifier only makes space along a row; in a column this spacer would have zero
      // height.
      Spacer(modifier = Modifier.width(6.dp))
      Text("复制快照")
    }
}
