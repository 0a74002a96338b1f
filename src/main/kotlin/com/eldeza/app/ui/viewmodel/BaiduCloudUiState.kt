/*
 * The three states of the Baidu file page; BaiduCloudViewModel uses this type for both the main
 * list and the move browser.
 */
package com.eldeza.app.ui.viewmodel

import com.eldeza.app.data.network.model.ShareFile

/**
 * 「百度网盘」文件页的状态：加载中；已加载（当前目录的文件 [Loaded.files]、逐级进入的目录名
 * [Loaded.pathNames]、当前目录路径 [Loaded.dirFid]）；失败（提示语）。
 */
sealed interface BaiduCloudUiState {
    data object Loading : BaiduCloudUiState
    /**
     * pathNames has one entry per folder entered, so it is empty exactly at the root, where dirFid
     * is "/".
     */
    data class Loaded(val files: List<ShareFile>, val pathNames: List<String>, val dirFid: String) : BaiduCloudUiState
    data class Error(val message: String) : BaiduCloudUiState
}
