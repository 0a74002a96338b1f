/*
 * Draws a modal account panel for one video platform over a dimmed full-window scrim. It lists the
 * accounts passed in and forwards every action on an account to the caller as its id. The sheet
 * changes no stored data itself: switching, renaming, deleting and adding all go through
 * callbacks. The list shown changes only when the caller passes a new existingAccounts. Local
 * state covers only the remark editor, which edits one account at a time below the list.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.db.VideoAccountEntity
import com.eldeza.app.data.network.video.VideoPlatform
import com.eldeza.app.ui.BackHandler

/**
 * 一个视频站的账号管理面板：列出已存账号（主账号在前并标出），设为主账号、改备注、删除，
 * 以及“添加账号”。点遮罩或 Esc 关闭。
 */
@Composable
fun VideoAccountSheet(
    platform: VideoPlatform,
    existingAccounts: List<VideoAccountEntity>,
    onSwitch: (String) -> Unit,
    onRename: (String, String) -> Unit,
    onDelete: (String) -> Unit,
    onAddAccount: () -> Unit,
    onRefresh: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Calls onRefresh when the sheet first appears and again whenever platform changes.
    LaunchedEffect(platform) { onRefresh() }
    BackHandler { onDismiss() }
    var renaming by remember { mutableStateOf<VideoAccountEntity?>(null) }
    var remark by remember { mutableStateOf("") }
    // The scrim covers the whole window. A click on it dismisses the sheet, and null indication
    // means no ripple is drawn.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
            .clickable(remember { MutableInteractionSource() }, null) { onDismiss() },
        contentAlignment = Alignment.Center,
    ) {
        // The empty clickable on the panel consumes clicks inside it, so they do not fall through
        // to the scrim's dismiss handler.
        Surface(
            Modifier.widthIn(min = 360.dp, max = 560.dp).clickable(remember { MutableInteractionSource() }, null) { },
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${platform.displayName} 账号", style = MaterialTheme.typography.titleLarge)
                if (existingAccounts.isEmpty()) Text("还没有账号", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Sorting by isPrimary in descending order puts true first. The sort is stable, so
                // the other accounts keep their given order.
                existingAccounts.sortedByDescending { it.isPrimary }.forEach { account ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // The name falls back from remark to nickname to id when the earlier
                            // ones are blank.
                            Text(account.remark.ifBlank { account.nickname.ifBlank { account.id } },
                                fontWeight = if (account.isPrimary) FontWeight.SemiBold else FontWeight.Normal)
                            if (account.isPrimary) Text("当前使用", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                        }
                        // The primary account gets no switch button, so onSwitch is called only
                        // with non-primary ids.
                        if (!account.isPrimary) TextButton(onClick = { onSwitch(account.id) }) { Text("切换") }
                        TextButton(onClick = { renaming = account; remark = account.remark }) { Text("备注") }
                        TextButton(onClick = { onDelete(account.id) }) { Text("删除", color = MaterialTheme.colorScheme.error) }
                    }
                }
                // The editor belongs to one account at a time. Pressing 备注 on another account
                // replaces it and reloads the field with that account's remark.
                renaming?.let { account ->
                    OutlinedTextField(remark, { remark = it }, Modifier.fillMaxWidth(), label = { Text("备注") }, singleLine = true)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = { renaming = null }) { Text("取消") }
                        // Saves the trimmed text, which may be empty, and then closes the editor.
                        // 取消 only closes it and leaves the data unchanged.
                        TextButton(onClick = { onRename(account.id, remark.trim()); renaming = null }) { Text("保存") }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onAddAccount) { Text("添加账号") }
                    TextButton(onClick = onDismiss) { Text("关闭") }
                }
            }
        }
    }
}
