/*
 * A zero-argument callback that calls viewModel.openMoveFolder with the captured dir each time it
 * is invoked.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.LanzouCloudViewModel

class LanzouMoveFolderAction(
    private val viewModel: LanzouCloudViewModel,
    private val dir: ShareFile,
) : () -> Unit by object : () -> Unit {
    override fun invoke() { viewModel.openMoveFolder(dir) }
}
