/*
 * Fills a lazy grid cell with the video account section, passing login state, accounts and
 * callbacks straight through.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.eldeza.app.data.db.VideoAccountEntity
import com.eldeza.app.data.network.video.VideoPlatform

class DriveScreenVideoItem(
    private val gridMode: Boolean,
    private val videoLoginState: Map<VideoPlatform, VideoAccountEntity>,
    private val videoAccounts: List<VideoAccountEntity>,
    private val onVideoLogin: (VideoPlatform) -> Unit,
    private val onVideoManage: (VideoPlatform) -> Unit
) {

    @Composable
    operator fun invoke(
        item: LazyGridItemScope
    ) {
            // gridMode picks the column count, 2 when true and 1 when false; the per-platform map
            // and the flat account list go in as separate arguments.
            VideoAccountSection(
                accountsByPlatform = videoLoginState,
                accounts = videoAccounts,
                onLogin = onVideoLogin,
                onManage = onVideoManage,
                columns = if (gridMode) 2 else 1
            )
    }
}
