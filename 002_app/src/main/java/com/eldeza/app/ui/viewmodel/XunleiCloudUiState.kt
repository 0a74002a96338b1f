/*
 * Screen states for browsing a Xunlei share: loading, one folder's files with its path, or an
 * error message.
 */
package com.eldeza.app.ui.viewmodel

import com.eldeza.app.data.network.model.ShareFile

sealed interface XunleiCloudUiState {
    data object Loading : XunleiCloudUiState
    data class Loaded(
        val files: List<ShareFile>,
        val pathNames: List<String>,
        val dirFid: String
    ) : XunleiCloudUiState
    data class Error(val message: String) : XunleiCloudUiState
}
