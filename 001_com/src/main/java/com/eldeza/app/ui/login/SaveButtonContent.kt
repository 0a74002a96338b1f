/*
 * Button content showing a small spinner while savingManual is true and the save label otherwise.
 */
package com.eldeza.app.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SaveButtonContent(savingManual: MutableState<Boolean>) {
    // Reading the state here makes the content recompose when savingManual changes.
    if (savingManual.value) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Text("保存")
    }
}
