/*
 * Draws the hint line of the create-folder dialog, and shows the error text in the error color
 * when showError is set.
 */
package com.eldeza.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ILanzouCreateFolderDialogContent(
    private val showError: Boolean,
    private val error: String?,
) {
    @Composable
    operator fun invoke() {
        // error!! throws if showError is true while error is null, so the two values must be set
        // together.
        Text(
            text = if (showError) error!! else "创建在当前目录下",
            color =
                if (showError) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
