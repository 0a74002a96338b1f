package com.eldeza.app.ui.resolve

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.network.SharePlatform
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.screens.BAIDU_LIMIT_BYTES
import com.eldeza.app.ui.viewmodel.ResolveViewModel

/**
 * 百度分享里的大文件先提示网页下载的限制：本次未点过「仍然下载」时把 [action] 记下并打开提示框，
 * 否则（或不是百度、文件不大）直接执行。
 */
internal fun runWithBaiduLimitCheck(
    viewModel: ResolveViewModel,
    baiduLimitDismissed: MutableState<Boolean>,
    pendingBaiduAction: MutableState<(() -> Unit)?>,
    showBaiduLimitDialog: MutableState<Boolean>,
    file: ShareFile,
    action: () -> Unit,
) {
    if (viewModel.currentPlatform != SharePlatform.BAIDU || baiduLimitDismissed.value || (!file.isdir && file.fsize <= BAIDU_LIMIT_BYTES)) {
        action()
        return
    }
    pendingBaiduAction.value = action
    showBaiduLimitDialog.value = true
}
