package com.eldeza.app.ui.screens

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PreemptSwitch(preemptEnabled: MutableState<Boolean>) {
    // A null onCheckedChange keeps this display-only, so the enclosing row must toggle
    // preemptEnabled.
    Switch(checked = preemptEnabled.value, onCheckedChange = null)
}
