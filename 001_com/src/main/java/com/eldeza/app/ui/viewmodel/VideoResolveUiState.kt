/*
 * Video-parse screen states: idle before any input, loading, a parsed result, or an error message
 * for the user.
 */
package com.eldeza.app.ui.viewmodel

import com.eldeza.app.data.network.video.VideoParseResult

sealed interface VideoResolveUiState {
    data object Idle : VideoResolveUiState
    data object Loading : VideoResolveUiState
    data class Success(val result: VideoParseResult) : VideoResolveUiState
    data class Error(val message: String) : VideoResolveUiState
}
