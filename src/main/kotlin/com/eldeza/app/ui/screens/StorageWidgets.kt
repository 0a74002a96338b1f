/*
 * Small settings-page widgets for storage locations: a hint line with inline bold text, a pair of
 * path lines, and a row of preset chips. DirPathRows and PresetChips both compare directories
 * through samePath, so a folder reached by a different spelling (a relative path, a symlink, `..`)
 * still counts as the same folder. PresetChips holds no state of its own. The caller passes in the
 * current directory and receives the choice through onChosen or onPickCustom.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import java.io.File

/** 设置页里的一行说明文字；`**…**` 之间的部分加粗。 */
@Composable
fun HintRow(text: String) {
    Row(verticalAlignment = Alignment.Top) {
        Icon(
            Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier.padding(top = 2.dp).size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(6.dp))
        // 按 ** 切开后奇数段是加粗内容；未成对的 ** 之后的文字也按加粗处理。
        val styled = buildAnnotatedString {
            // Example: "a **b** c" splits into ["a ", "b", " c"], so only "b" at index 1 is bold.
            // A leading "**x**" yields an empty first part, which appends nothing.
            text.split("**").forEachIndexed { i, part ->
                if (i % 2 == 1) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(part) } else append(part)
            }
        }
        Text(styled, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** 设置的目录与当前实际使用的目录；两者不同时说明重启后生效。 */
@Composable
fun DirPathRows(configured: File, effective: File) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("设置目录：${configured.absolutePath}", style = MaterialTheme.typography.bodySmall)
        // The second line appears only when the two paths resolve to different folders, meaning a
        // changed setting has not yet been applied.
        if (!samePath(configured, effective)) {
            Text(
                "当前使用：${effective.absolutePath}（重启后切换到设置目录）",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.tertiary,
            )
        }
    }
}

/** 目录预设：用户目录（默认）、程序目录、自定义。与 [current] 相同的那项处于选中状态。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PresetChips(
    current: File,
    defaultDir: File,
    appDir: File,
    onChosen: (File) -> Unit,
    onPickCustom: () -> Unit,
) {
    val isDefault = samePath(current, defaultDir)
    // This is checked only when the current folder is not already the default. If defaultDir and
    // appDir are the same folder, only the first chip is selected and the custom chip stays off.
    val isApp = !isDefault && samePath(current, appDir)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(selected = isDefault, onClick = { onChosen(defaultDir) }, label = { Text("用户目录（默认）") })
        FilterChip(selected = isApp, onClick = { onChosen(appDir) }, label = { Text("程序目录") })
        // Custom is selected exactly when neither preset matches. Its click hands over to the
        // caller's picker instead of passing a File.
        FilterChip(selected = !isDefault && !isApp, onClick = onPickCustom, label = { Text("自定义…") })
    }
}

/** 两个路径是否指向同一目录（规范化后比较，解析失败时比较绝对路径）。 */
internal fun samePath(a: File, b: File): Boolean =
    runCatching { a.canonicalFile == b.canonicalFile }.getOrDefault(a.absoluteFile == b.absoluteFile)
