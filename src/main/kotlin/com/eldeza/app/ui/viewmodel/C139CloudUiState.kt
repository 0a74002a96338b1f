/*
 * Page state for the 139 drive file screen, built by C139CloudViewModel through the base class's
 * loading, loaded and error hooks.
 */
package com.eldeza.app.ui.viewmodel

import com.eldeza.app.data.network.model.ShareFile

/** 139 云盘文件页的状态：加载中、目录列表（[pathNames] 为面包屑，[dirFid] 为当前目录）或失败说明。 */
sealed interface C139CloudUiState {
    data object Loading : C139CloudUiState
    data class Loaded(val files: List<ShareFile>, val pathNames: List<String>, val dirFid: String) : C139CloudUiState
    data class Error(val message: String) : C139CloudUiState
}
