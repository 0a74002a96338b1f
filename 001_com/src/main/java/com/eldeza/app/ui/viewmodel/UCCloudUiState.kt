package com.eldeza.app.ui.viewmodel

import com.eldeza.app.data.network.model.ShareFile

/**
 * 「UC 网盘」的拉取状态：
 *   - Loading：加载中；
 *   - Loaded：文件列表 [files] + 面包屑 [pathNames] + 当前 [dirFid]；
 *   - Error：失败时的提示信息。
 */
sealed interface UCCloudUiState {
    data object Loading : UCCloudUiState
    /**
     * Files, breadcrumb and directory fid travel in one value, so they always describe the same
     * directory.
     */
    data class Loaded(
        val files: List<ShareFile>,
        /** 面包屑，逐级进入的目录名。 */
        val pathNames: List<String>,
        /** 当前目录 fid。 */
        val dirFid: String,
    ) : UCCloudUiState
    data class Error(val message: String) : UCCloudUiState
}
