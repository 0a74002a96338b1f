/*
 * Click handler for a file row: in multi-select mode it toggles the file's selection, otherwise
 * folders open and other files go to openActions.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel

internal class FileItemClick(private val viewModel: QuarkCloudViewModel, private val file: ShareFile) : () -> Unit {
    override fun invoke() {
        if (viewModel.multiSelectMode) viewModel.toggleSelect(file)
        else if (file.isdir) viewModel.openFolder(file)
        else viewModel.openActions(file)
    }
}
