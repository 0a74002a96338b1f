package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.C139CloudViewModel

/**
 * Opens [file] as the current folder of the move sheet.
 */
internal class C139MoveSheetFileAction(
    private val viewModel: C139CloudViewModel,
    private val file: ShareFile,
) : () -> Unit {
    /**
     * [file] is fixed when this is built, so every call reopens that same folder.
     */
    override fun invoke() {
        viewModel.openMoveFolder(file)
    }
}
