/*
 * Renders supporting text: the error in the error color, or a fixed hint in a muted color.
 */
package com.eldeza.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun CreateFolderDialogSupportingText(
    showError: Boolean,
    error: String?,
) {
    Text(
        text = if (showError) error!! else "创建在当前目录下",
        color = if (showError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
