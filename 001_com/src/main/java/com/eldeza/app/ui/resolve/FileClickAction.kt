/*
 * Decides what a tap on a file row does. In multi-select mode the tap toggles the file's
 * selection; otherwise a folder opens, and a plain file's download-link fetch is passed to
 * runWithBaiduLimitCheck. baiduLimitFileAction builds this callback and shares the caller's three
 * MutableState holders with it, so the check reads and writes the current dialog state at tap
 * time.
 */
package com.eldeza.app.ui.resolve

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.ResolveViewModel

private class FileClickAction(
    private val viewModel: ResolveViewModel,
    private val file: ShareFile,
    private val baiduLimitDismissed: MutableState<Boolean>,
    private val pendingBaiduAction: MutableState<(() -> Unit)?>,
    private val showBaiduLimitDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // This check comes first, so a folder tapped in multi-select mode is toggled rather than
        // opened.
        if (viewModel.multiSelectMode) {
            viewModel.toggleSelect(file)
        } else if (file.isdir) {
            viewModel.openFolder(file)
        } else {
            // Fetching a download link goes through the Baidu limit check first
            runWithBaiduLimitCheck(
                viewModel,
                baiduLimitDismissed,
                pendingBaiduAction,
                showBaiduLimitDialog,
                file,
                FetchDownloadLinkAction(viewModel, file)
            )
        }
    }
}

internal fun baiduLimitFileAction(
    viewModel: ResolveViewModel,
    file: ShareFile,
    baiduLimitDismissed: MutableState<Boolean>,
    pendingBaiduAction: MutableState<(() -> Unit)?>,
    showBaiduLimitDialog: MutableState<Boolean>,
): () -> Unit = FileClickAction(viewModel, file, baiduLimitDismissed, pendingBaiduAction, showBaiduLimitDialog)
