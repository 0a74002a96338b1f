/*
 * Binds one folder so that a parameterless click can navigate the view model into it.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.Pan123CloudViewModel

/** 在移动面板中打开子文件夹 */
internal class ShareFileClickAction(
    private val viewModel: Pan123CloudViewModel,
    private val dir: ShareFile,
) : () -> Unit {
    override fun invoke() {
        viewModel.openMoveFolder(dir)
    }
}
