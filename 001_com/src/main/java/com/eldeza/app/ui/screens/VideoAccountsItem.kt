/*
 * Places the video account section in a grid cell, passing through the platform-to-account map,
 * the account list and the login and manage callbacks unchanged.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.eldeza.app.data.db.VideoAccountEntity
import com.eldeza.app.data.network.video.VideoPlatform

@Composable
fun LazyGridItemScope.VideoAccountsItem(
    gridMode: Boolean,
    videoLoginState: Map<VideoPlatform, VideoAccountEntity>,
    videoAccounts: List<VideoAccountEntity>,
    onVideoLogin: (VideoPlatform) -> Unit,
    onVideoManage: (VideoPlatform) -> Unit,
) {
    // In grid mode the section gets columns = 2, otherwise 1.
    val span = if (gridMode) 2 else 1
    VideoAccountSection(
        accountsByPlatform = videoLoginState,
        accounts = videoAccounts,
        onLogin = onVideoLogin,
        onManage = onVideoManage,
        columns = span,
    )
}
