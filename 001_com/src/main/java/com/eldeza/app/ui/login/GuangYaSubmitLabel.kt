/*
 * Supplies the inner content of the submit button, switching between an idle label and a progress
 * row based on a shared isSaving flag.
 */
package com.eldeza.app.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 按钮内容：保存中时显示转圈与「登录中…」 */
internal class GuangYaSubmitLabel(private val isSaving: MutableState<Boolean>) {
    /**
     * Declared on RowScope so it can only be called inside a row content lambda, such as a
     * Button's, where the indicator, spacer and text line up horizontally.
     */
    @Composable
    fun RowScope.Render() {
        if (isSaving.value) {
            // No progress value is passed, so the indicator is indeterminate; it spins until
            // isSaving turns false and recomposition swaps in the idle label.
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text("登录中…")
        } else {
            Text("登录 / 注册")
        }
    }
}
