/*
 * Binds a view model and target folder into a no-argument callback that calls openMoveFolder on
 * that folder.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.UCCoudViewModel

/** 移动面板中进入所选目标文件夹。 */
internal class MoveFolderAction(
    private val viewModel: UCCoudViewModel,
    private val dir: ShareFile,
) : () -> Unit {
    override fun invoke() {
        viewModel.openMoveFolder(dir)
    }
}
