/*
 * Button label that shows a 16dp spinner while isSaving is true and the "save login" text
 * otherwise; reading isSaving.value here recomposes the label when the flag changes.
 */
package com.eldeza.app.ui.jcef

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.SaveButtonLabel(
    isSaving: MutableState<Boolean>,
) {
    if (isSaving.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text("保存登录")
    }
}
