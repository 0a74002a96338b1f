/*
 * Draws an icon button that flips a passwordVisible flag held by the caller, so anything else
 * reading that flag recomposes with the new value.
 */
package com.eldeza.app.ui.login

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 密码框右侧「显示 / 隐藏」切换按钮 */
internal class GuangYaPasswordToggle(private val passwordVisible: MutableState<Boolean>) {
    @Composable
    fun Render() {
        // Each tap inverts the current value, so the flag alternates true, false, true with no
        // other input.
        IconButton(
            onClick = { passwordVisible.value = !passwordVisible.value },
        ) {
            // The icon shows the current state while the content description names what a tap
            // does: with passwordVisible true, the open-eye Visibility icon is drawn and described
            // as hide.
            Icon(
                imageVector = if (passwordVisible.value) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff,
                contentDescription = if (passwordVisible.value) "隐藏" else "显示",
            )
        }
    }
}
