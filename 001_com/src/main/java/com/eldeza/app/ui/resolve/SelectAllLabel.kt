/*
 * Renders the select-all toggle text inside a row, choosing between two labels by comparing the
 * selection size with the file count.
 */
package com.eldeza.app.ui.resolve

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.ResolveViewModel

internal class SelectAllLabel(
    private val viewModel: ResolveViewModel,
    private val files: List<ShareFile>
) {
    @Composable
    operator fun RowScope.invoke() {
        // Only the sizes are compared, so an empty file list with an empty selection shows the
        // first label.
        Text(if (viewModel.selected.size == files.size) "取消全选" else "全选")
    }
}
