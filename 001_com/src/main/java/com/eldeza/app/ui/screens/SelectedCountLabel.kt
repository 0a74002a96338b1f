/*
 * Provides button row content that shows the selected count in the download label.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * "下载所选（N）" label for the selected-count download button.
 */
internal class SelectedCountLabel(private val selectedCount: Int) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        // The count is fixed per instance, so selectedCount 2 renders 下载所选（2）.
        Text("下载所选（$selectedCount）")
    }
}
