/*
 * Dismiss-only button for the token dialog; it writes false to the caller-owned flag and makes no
 * store call.
 */
package com.eldeza.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * GitHub Token 对话框中关闭对话框的按钮
 */
@Composable
fun GitHubTokenButton(showGitHubTokenDialog: MutableState<Boolean>) {
    TextButton(
        onClick = {
            showGitHubTokenDialog.value = false
        },
        content = { Text("取消") }
    )
}
