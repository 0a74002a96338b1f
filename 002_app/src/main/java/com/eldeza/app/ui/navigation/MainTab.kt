/*
 * Defines the app's main tabs. Each tab carries a title and two Material icon vectors, one for
 * when it is selected and one for when it is not. The Outlined icons are imported under aliases so
 * their names don't clash with the Filled imports.
 */
package com.eldeza.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Cloud as OutlinedCloud
import androidx.compose.material.icons.outlined.Download as OutlinedDownload
import androidx.compose.material.icons.outlined.Link as OutlinedLink
import androidx.compose.material.icons.outlined.Settings as OutlinedSettings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Entries and ordinals follow declaration order: Resolve is 0 and Settings is 3.
 */
enum class MainTab(
    val title: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
) {
    /**
     * Filled and outlined versions of the same icon, so only the fill changes on selection.
     */
    Resolve(title = "解析", selectedIcon = Icons.Filled.Link, unselectedIcon = Icons.Outlined.OutlinedLink),
    Drive(title = "网盘", selectedIcon = Icons.Filled.Cloud, unselectedIcon = Icons.Outlined.OutlinedCloud),
    Download(title = "下载", selectedIcon = Icons.Filled.Download, unselectedIcon = Icons.Outlined.OutlinedDownload),
    Settings(title = "设置", selectedIcon = Icons.Filled.Settings, unselectedIcon = Icons.Outlined.OutlinedSettings)
}
