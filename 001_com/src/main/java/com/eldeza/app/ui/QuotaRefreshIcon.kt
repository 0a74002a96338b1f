/*
 * Renders either a refresh icon or a spinner for drive quota status, chosen from a read-only
 * loading flag that the owner of that state updates.
 */
package com.eldeza.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 显示网盘状态的刷新图标或刷新中进度。
 */
internal class QuotaRefreshIcon(private val quotaLoading: State<Boolean>) {
    @Composable
    operator fun invoke() {
        // While loading, a 20dp spinner with a 2dp stroke takes the icon's place. The refresh icon
        // comes back once the flag reads false.
        if (quotaLoading.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        else Icon(Icons.Outlined.Refresh, contentDescription = "刷新网盘状态")
    }
}
