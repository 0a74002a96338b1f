/*
 * Draws a bottom bar for batch actions on the selected items. The left side shows a spinner while
 * isOperating is true, and the selected count otherwise. The right side has one text button per
 * MultiSelectAction, with the icon above the label. All buttons share one enabled rule, and each
 * button calls its action's onClick directly.
 */
package com.eldeza.app.ui.items

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 多选模式底部的批量操作栏：左侧“已选 N 项”，右侧各操作按钮。
 * [isOperating] 时按钮禁用并显示进度；一项都没选时按钮也禁用。
 */
@Composable
fun MultiSelectBar(
    selectedCount: Int,
    actions: List<MultiSelectAction>,
    isOperating: Boolean,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        tonalElevation = 3.dp,
        shadowElevation = 6.dp,
        shape = MaterialTheme.shapes.large,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted box takes up the free width, which pushes the action row to the right
            // edge.
            Box(Modifier.weight(1f)) {
                if (isOperating) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text("已选 $selectedCount 项", style = MaterialTheme.typography.titleSmall)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Buttons keep the order of actions; an empty list leaves only the count.
                actions.forEach { action ->
                    TextButton(onClick = action.onClick, enabled = !isOperating && selectedCount > 0) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The icon has no content description; the label below it names the
                            // action.
                            Icon(action.icon, contentDescription = null, tint = action.tint)
                            Text(action.label, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}
