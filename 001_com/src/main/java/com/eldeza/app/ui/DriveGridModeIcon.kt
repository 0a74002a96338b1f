/*
 * Renders the drive layout toggle icon from a shared flag. It only reads the flag, so whoever
 * holds the same MutableState must flip it on tap.
 */
package com.eldeza.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ViewList
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 显示网盘列表布局切换图标。
 */
internal class DriveGridModeIcon(private val driveGridMode: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // The icon shows the mode a tap switches to: while grid mode is true it shows the list
        // icon.
        if (driveGridMode.value) Icon(Icons.AutoMirrored.Outlined.ViewList, contentDescription = "切换为列表")
        else Icon(Icons.Outlined.GridView, contentDescription = "切换为四宫格")
    }
}
