/*
 * Defines the fixed set of main navigation tabs, each pairing a display title with a filled icon
 * for the selected state and an outlined icon otherwise.
 */
package com.eldeza.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each constant's ordinal and its position in entries and values(), so
 * reordering constants changes any order derived from them.
 */
enum class MainTab(
    val title: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
) {
    /**
     * Every constant takes the Filled variant of one icon as selectedIcon and the matching
     * Outlined variant as unselectedIcon.
     */
    Resolve(
        title = "新建下载",
        selectedIcon = Icons.Filled.Link,
        unselectedIcon = Icons.Outlined.Link,
    ),
    Drive(
        title = "账号与网盘",
        selectedIcon = Icons.Filled.Cloud,
        unselectedIcon = Icons.Outlined.Cloud,
    ),
    Download(
        title = "任务列表",
        selectedIcon = Icons.Filled.Download,
        unselectedIcon = Icons.Outlined.Download,
    ),
    Settings(
        title = "偏好设置",
        selectedIcon = Icons.Filled.Settings,
        unselectedIcon = Icons.Outlined.Settings,
    ),
}
