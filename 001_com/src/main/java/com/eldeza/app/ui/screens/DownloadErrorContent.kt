/*
 * Shows an error panel with a fixed heading above the given message, both tinted with the
 * error-container foreground colour so they stay legible on an error-container background.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun DownloadErrorContent(msg: String) = Column(
    modifier = Modifier.padding(14.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    // The heading never changes with msg, so it reads the same for every failure and only the
    // detail text below it varies.
    Text("操作失败", style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onErrorContainer)
    Spacer(Modifier.height(6.dp))
    // The selection container lets the user select and copy the full error text.
    SelectionContainer {
        Text(msg, style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onErrorContainer)
    }
}
