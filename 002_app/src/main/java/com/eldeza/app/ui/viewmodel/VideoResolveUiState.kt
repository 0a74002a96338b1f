/*
 * Holds the resolve screen's state: Idle, Loading, Success carrying the parse result, or Error
 * carrying a message.
 */
package com.eldeza.app.ui.viewmodel

import com.eldeza.app.data.network.video.VideoParseResult

/** 视频解析页 UI 状态。 */
sealed interface VideoResolveUiState {
    data object Idle : VideoResolveUiState
    data object Loading : VideoResolveUiState
    data class Success(val result: VideoParseResult) : VideoResolveUiState
    data class Error(val message: String) : VideoResolveUiState
}
