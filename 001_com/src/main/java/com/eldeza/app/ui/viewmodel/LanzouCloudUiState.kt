/*
 * Cloud screen state: loading, an error message, or the loaded files with folder path names and
 * directory id.
 */
package com.eldeza.app.ui.viewmodel

import com.eldeza.app.data.network.model.ShareFile

sealed interface LanzouCloudUiState {
    data object Loading : LanzouCloudUiState
    data class Error(val message: String) : LanzouCloudUiState
    data class Loaded(
        val files: List<ShareFile>,
        val pathNames: List<String>,
        val dirId: String,
    ) : LanzouCloudUiState
}
