/*
 * Wraps one folder as a no-argument callback that passes it to openMoveFolder on the view model,
 * for use in the move dialog.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.XunleiCloudViewModel

/**
 * 打开移动目标文件夹（移动对话框浏览下钻）。
 *
 * 构造参数：
 * - **viewModel: [XunleiCloudViewModel]**：纯逻辑方法调用入参
 * - **dir: [ShareFile]**：要打开的目标文件夹
 */
internal class XunleiMoveFolderAction(
    private val viewModel: XunleiCloudViewModel,
    private val dir: ShareFile,
) : () -> Unit {
    override fun invoke() {
        viewModel.openMoveFolder(dir)
    }
}
