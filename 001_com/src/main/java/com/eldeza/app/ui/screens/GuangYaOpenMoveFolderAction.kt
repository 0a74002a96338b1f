/*
 * Wraps one openMoveFolder call for a fixed directory as a no-argument function that can be passed
 * as a callback.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.GuangYaCloudViewModel

internal class GuangYaOpenMoveFolderAction(
    private val viewModel: GuangYaCloudViewModel,
    private val dir: ShareFile,
) : () -> Unit {
    override fun invoke() {
        viewModel.openMoveFolder(dir)
    }
}
