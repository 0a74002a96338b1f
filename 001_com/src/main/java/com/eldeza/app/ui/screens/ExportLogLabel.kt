/*
 * Draws an "export full log" label: a 16dp download icon, a 6dp gap, then the text, emitted in
 * that order into the calling layout.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ExportLogLabel {
    @Composable
    fun Content(scope: RowScope) {
      // The icon has no contentDescription because the text that follows already names the action
      // for accessibility services.
      Icon(modifier = Modifier.size(16.dp), imageVector = Icons.Outlined.Download, contentDescription = null)
      Spacer(modifier = Modifier.width(6.dp))
      // The text takes the current text style and color from the surrounding composition.
      Text("导出完整日志")
    }
}
