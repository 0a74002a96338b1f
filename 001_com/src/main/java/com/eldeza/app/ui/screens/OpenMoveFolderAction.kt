/*
 * Zero-argument callback that holds a view model and a folder, and passes the folder to
 * openMoveFolder each time it is invoked.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.BaiduCloudViewModel

internal class OpenMoveFolderAction(
    private val viewModel: BaiduCloudViewModel,
    private val dir: ShareFile,
) : () -> Unit {

    override fun invoke() {
        viewModel.openMoveFolder(dir)
    }
}
