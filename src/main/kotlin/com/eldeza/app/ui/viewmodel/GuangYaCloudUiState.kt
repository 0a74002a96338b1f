/*
 * Page state for the GuangYa file screen, set by GuangYaCloudViewModel; the root directory's
 * dirFid is the empty string.
 */
package com.eldeza.app.ui.viewmodel

import com.eldeza.app.data.network.model.ShareFile

/** 光鸭文件页：加载中、某目录的文件（[pathNames] 为从根起的各级目录名）、出错。 */
sealed interface GuangYaCloudUiState {
    data object Loading : GuangYaCloudUiState
    data class Loaded(val files: List<ShareFile>, val pathNames: List<String>, val dirFid: String) : GuangYaCloudUiState
    data class Error(val message: String) : GuangYaCloudUiState
}
