/*
 * Models the cloud screen as loading, an error message, or a loaded directory with its files, path
 * names and id.
 */
package com.eldeza.app.ui.viewmodel

import com.eldeza.app.data.network.model.ShareFile

sealed interface LanzouCloudUiState {
    data object Loading : LanzouCloudUiState
    data class Loaded(
        val files: List<ShareFile>,
        val pathNames: List<String>,
        val dirId: String,
    ) : LanzouCloudUiState
    data class Error(val message: String) : LanzouCloudUiState
}
