/*
 * Shows multiSource as a switch that redraws when either multiSource or multiAccount changes.
 */
package com.eldeza.app.ui.screens

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 多源分片开关仅在多账号下载开启时可用
@Composable
internal fun MultiSourceAccountSwitch(multiSource: MutableState<Boolean>, multiAccount: MutableState<Boolean>) {
    // Checked can stay true while the switch is disabled.
    Switch(checked = multiSource.value, onCheckedChange = null, enabled = multiAccount.value)
}
