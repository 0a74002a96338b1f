/*
 * Shows directMulti as a Material3 switch that redraws whenever that state changes.
 */
package com.eldeza.app.ui.screens

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DirectMultiSwitch(directMulti: MutableState<Boolean>) {
    // A null onCheckedChange means taps here never toggle it.
    Switch(checked = directMulti.value, onCheckedChange = null)
}
