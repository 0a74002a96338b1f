/*
 * Dismiss-only button for the clear-token confirmation; it just sets the shared flag false and
 * leaves the saved token untouched.
 */
package com.eldeza.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 清除 GitHub Token 确认对话框中关闭对话框的按钮
 */
@Composable
fun GitHubClearConfirmButton(showGitHubClearConfirm: MutableState<Boolean>) {
    TextButton(
        onClick = {
            showGitHubClearConfirm.value = false
        },
        content = { Text("取消") }
    )
}
