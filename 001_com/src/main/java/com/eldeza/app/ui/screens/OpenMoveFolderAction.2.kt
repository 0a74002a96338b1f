package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.C139CloudViewModel

/**
 * Opens [dir] as the current folder of the move sheet.
 */
private class OpenMoveFolderAction(
    private val viewModel: C139CloudViewModel,
    private val dir: ShareFile,
) : () -> Unit {
    /**
     * [dir] is fixed when this is built, so every call reopens that same folder.
     */
    override fun invoke() {
        viewModel.openMoveFolder(dir)
    }
}
