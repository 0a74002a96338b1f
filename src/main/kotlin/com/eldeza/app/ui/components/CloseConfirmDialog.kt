/*
 * Shows the close-window prompt through FadeAlertDialog and reports one of three choices to
 * onChoice, together with the remember flag. The checkbox state is kept across visibility toggles
 * for as long as this composable stays in composition. Dismissing by the scrim always reports
 * CANCEL with remember false, whatever the checkbox shows.
 */
package com.eldeza.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment

/**
 * 关闭主窗口时的询问：最小化到托盘 / 退出 / 取消，可勾选「记住我的选择」。
 * [onChoice] 收到选择和是否记住；点遮罩等同取消。
 */
@Composable
fun CloseConfirmDialog(
    visible: Boolean,
    hasDownloads: Boolean,
    onChoice: (CloseChoice, Boolean) -> Unit,
) {
    // Local checkbox state. It is passed with every button choice but not with a scrim dismissal.
    var remember by remember { mutableStateOf(false) }
    FadeAlertDialog(
        visible = visible,
        onDismissRequest = { onChoice(CloseChoice.CANCEL, false) },
        title = { Text("关闭云析") },
        text = {
            Column {
                // hasDownloads only changes the wording; the three buttons and their choices stay
                // the same.
                Text(if (hasDownloads) "还有下载正在进行。最小化到托盘可让下载继续，退出将中断下载。" else "要最小化到系统托盘，还是退出程序？")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = remember, onCheckedChange = { remember = it })
                    Text("记住我的选择", style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = { onChoice(CloseChoice.CANCEL, remember) }) { Text("取消") }
            TextButton(onClick = { onChoice(CloseChoice.EXIT, remember) }) { Text("退出") }
        },
        confirmButton = {
            TextButton(onClick = { onChoice(CloseChoice.TRAY, remember) }) { Text("最小化到托盘") }
        },
    )
}
