/*
 * Defines the three screen states of the 115 page. Loaded adds account header fields next to the
 * listing, and the move sheet fills those fields with empty strings.
 */
package com.eldeza.app.ui.viewmodel

import com.eldeza.app.data.network.model.ShareFile

/**
 * 「115 网盘」文件页的状态：加载中；已加载（当前目录的文件、逐级进入的目录名、当前目录号，
 * 以及页头显示的 Cookie 状态、邮箱与 115 用户号）；失败（提示语）。
 */
sealed interface Pan115CloudUiState {
    data object Loading : Pan115CloudUiState
    data class Loaded(
        val files: List<ShareFile>,
        val pathNames: List<String>,
        val dirFid: String,
        val cookieStatus: String,
        val userEmail: String,
        val user115Id: String,
    ) : Pan115CloudUiState
    data class Error(val message: String) : Pan115CloudUiState
}
