/*
 * Callback that captures a view model and a file and, when invoked, calls openActions with that
 * file.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel

private class OpenFileActions(private val viewModel: QuarkCloudViewModel, private val file: ShareFile) : () -> Unit {
    override fun invoke() = viewModel.openActions(file)
}
