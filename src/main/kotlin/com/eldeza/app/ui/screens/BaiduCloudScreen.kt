package com.eldeza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.network.model.ShareFile

/** 百度网盘网页下载的大文件限制：超过这一大小的文件（以及大小未知的文件夹）下载前先提示。 */
internal const val BAIDU_LIMIT_BYTES = 50L * 1024 * 1024

/**
 * 下载前的百度限制提示：本次运行未点过「仍然下载」且 [files] 里有大文件或文件夹时，记下这次下载
 * （[kind]：`batch` 为多选下载，`single` 为操作面板里的文件；[dir] 为所选下载目录）并打开提示框，
 * 由提示框确认后再下载；否则直接执行 [action]。
 */
fun maybeShowBaiduLimit(
    limitHintDismissed: MutableState<Boolean>,
    pendingBaiduDownload: MutableState<String>,
    pendingBaiduSaveDir: MutableState<String>,
    showBaiduLimitDialog: MutableState<Boolean>,
    files: Collection<ShareFile>,
    kind: String,
    dir: String? = null,
    action: () -> Unit,
) {
    if (limitHintDismissed.value || files.none { it.isdir || it.fsize > BAIDU_LIMIT_BYTES }) {
        action()
        return
    }
    pendingBaiduDownload.value = kind
    pendingBaiduSaveDir.value = dir.orEmpty()
    showBaiduLimitDialog.value = true
}
