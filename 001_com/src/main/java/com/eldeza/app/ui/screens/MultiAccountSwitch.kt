/*
 * Renders multiAccount as a Material3 switch; reading its value here redraws the switch when the
 * state changes.
 */
package com.eldeza.app.ui.screens

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 开关仅作展示，自身不处理切换。
@Composable
internal fun MultiAccountSwitch(multiAccount: MutableState<Boolean>) {
    Switch(checked = multiAccount.value, onCheckedChange = null)
}
