package com.eldeza.app.ui.viewmodel

import com.eldeza.app.data.network.model.ShareFile

/** 迅雷网盘 UI 状态 */
sealed interface XunleiCloudUiState {
    /**
     * Loading carries no files, so a reload drops the previous listing until Loaded arrives.
     */
    data object Loading : XunleiCloudUiState
    data class Loaded(
        val files: List<ShareFile>,
        val pathNames: List<String>,
        val dirFid: String,
    ) : XunleiCloudUiState
    data class Error(val message: String) : XunleiCloudUiState
}
