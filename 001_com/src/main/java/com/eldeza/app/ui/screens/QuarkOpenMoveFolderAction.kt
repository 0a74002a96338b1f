/*
 * Keeps a view model and a folder so that a callback with no arguments can later pass that folder
 * to openMoveFolder.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel

private class QuarkOpenMoveFolderAction(
    private val viewModel: QuarkCloudViewModel,
    private val dir: ShareFile,
) : (() -> Unit) {
    override fun invoke() {
        viewModel.openMoveFolder(dir)
    }
}
