package com.eldeza.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.BackHandler

/*
 * 各网盘文件页共用的面板与对话框。面板只管界面步骤，实际操作由调用方（各网盘的 ViewModel）给出：
 *  - 移动：调用方先把移动浏览重置到根目录，[moveList] 画出当前目录的子文件夹（点进去由 ViewModel
 *    切换目录），[moveDirName] 是当前目录名，[onMoveHere] 把所选文件移到该目录；
 *  - 分享：[onShare] 生成分享链接，失败时返回 null（原因由调用方提示）。
 */

/** 单个文件的操作面板：菜单 → 移动 / 分享 / 重命名 / 删除。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudFileActionSheet(
    file: ShareFile,
    onDismiss: () -> Unit,
    onDownload: () -> Unit,
    onDownloadTo: () -> Unit,
    onShare: suspend () -> String?,
    onRename: (String) -> Unit,
    onDelete: () -> Unit,
    onOpenMove: () -> Unit,
    moveDirName: String,
    onMoveHere: () -> Unit,
    moveList: @Composable () -> Unit,
) {
    var step by remember(file) { mutableStateOf(ActionStep.MENU) }
    BackHandler { onDismiss() }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text(
                file.fname,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            when (step) {
                ActionStep.MENU -> {
                    SheetAction(Icons.Outlined.Download, "下载") { onDismiss(); onDownload() }
                    SheetAction(Icons.Outlined.FolderOpen, "下载到…") { onDismiss(); onDownloadTo() }
                    SheetAction(Icons.Outlined.Share, "分享") { step = ActionStep.SHARE }
                    SheetAction(Icons.Outlined.DriveFileMove, "移动") { onOpenMove(); step = ActionStep.MOVE }
                    SheetAction(Icons.Outlined.DriveFileRenameOutline, "重命名") { step = ActionStep.RENAME }
                    SheetAction(Icons.Outlined.Delete, "删除", danger = true) { step = ActionStep.DELETE }
                }
                ActionStep.SHARE -> ShareLinkContent(onShare, onDone = onDismiss)
                ActionStep.MOVE -> MoveContent(moveDirName, onMoveHere = { onDismiss(); onMoveHere() }, moveList)
                ActionStep.RENAME -> RenameContent(file.fname, onCancel = { step = ActionStep.MENU }) { name ->
                    onDismiss()
                    onRename(name)
                }
                ActionStep.DELETE -> ConfirmRow(
                    text = "确定删除「${file.fname}」？",
                    confirmLabel = "删除",
                    onCancel = { step = ActionStep.MENU },
                ) { onDismiss(); onDelete() }
            }
        }
    }
}

/** 多选后的批量操作面板，可直接从某一步（如分享、移动）打开。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudBatchSheet(
    selectedCount: Int,
    initialStep: BatchStep,
    onDismiss: () -> Unit,
    onDownload: () -> Unit,
    onDownloadTo: () -> Unit,
    onShare: suspend () -> String?,
    onDelete: () -> Unit,
    onOpenMove: () -> Unit,
    moveDirName: String,
    onMoveHere: () -> Unit,
    moveList: @Composable () -> Unit,
) {
    var step by remember(initialStep) { mutableStateOf(initialStep) }
    // 直接从移动步打开时同样先把移动浏览重置到根目录。
    LaunchedEffect(initialStep) { if (initialStep == BatchStep.MOVE) onOpenMove() }
    BackHandler { onDismiss() }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text("已选 $selectedCount 项", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 8.dp))
            when (step) {
                BatchStep.MENU -> {
                    SheetAction(Icons.Outlined.Download, "下载所选（$selectedCount）") { onDismiss(); onDownload() }
                    SheetAction(Icons.Outlined.FolderOpen, "下载到…") { onDismiss(); onDownloadTo() }
                    SheetAction(Icons.Outlined.Share, "分享") { step = BatchStep.SHARE }
                    SheetAction(Icons.Outlined.DriveFileMove, "移动") { onOpenMove(); step = BatchStep.MOVE }
                    SheetAction(Icons.Outlined.Delete, "删除", danger = true) { step = BatchStep.DELETE }
                }
                BatchStep.SHARE -> ShareLinkContent(onShare, onDone = onDismiss)
                BatchStep.MOVE -> MoveContent(moveDirName, onMoveHere = { onDismiss(); onMoveHere() }, moveList)
                BatchStep.DELETE -> ConfirmRow(
                    text = "确定删除所选的 $selectedCount 项？",
                    confirmLabel = "删除",
                    onCancel = { step = BatchStep.MENU },
                ) { onDismiss(); onDelete() }
            }
        }
    }
}

/** 分享对话框：打开即生成链接，生成后可复制。 */
@Composable
fun ShareLinkDialog(onShare: suspend () -> String?, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("分享") },
        text = { ShareLinkContent(onShare, onDone = null) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

/** 移动面板：浏览目标目录，移到当前所在目录。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudMoveSheet(
    dirName: String,
    onMoveHere: () -> Unit,
    onDismiss: () -> Unit,
    list: @Composable () -> Unit,
) {
    BackHandler { onDismiss() }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text("移动到", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 8.dp))
            MoveContent(dirName, onMoveHere = { onDismiss(); onMoveHere() }, list)
        }
    }
}

/** 删除确认。 */
@Composable
fun DeleteConfirmDialog(count: Int, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("删除文件") },
        text = { Text("确定删除所选的 $count 项？删除后可在网盘回收站找回（若该网盘支持）。") },
        confirmButton = {
            TextButton(onClick = { onDismiss(); onConfirm() }) { Text("删除", color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 新建文件夹：名称为空或含 \ / : * ? " < > | 时提示，不提交。 */
@Composable
fun CreateFolderDialog(onCreate: (String) -> Unit, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("新建文件夹") },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it; error = null },
                singleLine = true,
                label = { Text("文件夹名称") },
                isError = error != null,
                supportingText = { CreateFolderHint(error != null, error) },
            )
        },
        confirmButton = {
            TextButton(onClick = {
                error = folderNameError(name)
                if (error == null) {
                    onDismiss()
                    onCreate(name.trim())
                }
            }) { Text("创建") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 文件（夹）名的校验结果；合法时为 null。 */
internal fun folderNameError(name: String): String? = when {
    name.isBlank() -> "名称不能为空"
    name.any { it in "\\/:*?\"<>|" } -> "名称不能包含 \\ / : * ? \" < > |"
    else -> null
}

@Composable
private fun SheetAction(icon: ImageVector, label: String, danger: Boolean = false, onClick: () -> Unit) {
    val tint = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    ListItem(
        headlineContent = { Text(label, color = tint) },
        leadingContent = { Icon(icon, contentDescription = null, tint = tint) },
        modifier = Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium).clickable(onClick = onClick),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/** 生成分享链接并显示；[onDone] 不为 null 时另有“完成”按钮。 */
@Composable
private fun ShareLinkContent(onShare: suspend () -> String?, onDone: (() -> Unit)?) {
    var loading by remember { mutableStateOf(true) }
    var link by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        link = onShare()
        loading = false
    }
    val clipboard = LocalClipboardManager.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val current = link
        when {
            loading -> Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            current == null -> Text("分享链接生成失败", color = MaterialTheme.colorScheme.error)
            else -> {
                SelectionContainer { Text(current, style = MaterialTheme.typography.bodyMedium) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { clipboard.setText(AnnotatedString(current)) }) { Text("复制链接") }
                    if (onDone != null) TextButton(onClick = onDone) { Text("完成") }
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.MoveContent(dirName: String, onMoveHere: () -> Unit, list: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth().heightIn(max = 320.dp)) { list() }
    Spacer(Modifier.height(12.dp))
    Button(onClick = onMoveHere, modifier = Modifier.align(Alignment.End)) {
        MoveHereLabel(dirName)
    }
}

@Composable
private fun RenameContent(current: String, onCancel: () -> Unit, onRename: (String) -> Unit) {
    var name by remember(current) { mutableStateOf(current) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it; error = null },
            singleLine = true,
            label = { Text("新名称") },
            isError = error != null,
            supportingText = error?.let { e -> { Text(e, color = MaterialTheme.colorScheme.error) } },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onCancel) { Text("取消") }
            Button(
                onClick = {
                    error = folderNameError(name)
                    if (error == null) onRename(name.trim())
                },
                enabled = name.trim() != current,
            ) { Text("重命名") }
        }
    }
}

@Composable
private fun ConfirmRow(text: String, confirmLabel: String, onCancel: () -> Unit, onConfirm: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(text, style = MaterialTheme.typography.bodyLarge)
        Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onCancel) { Text("取消") }
            Button(onClick = onConfirm) {
                Icon(Icons.Outlined.Delete, contentDescription = null, modifier = Modifier.size(18.dp))
                Text(confirmLabel, modifier = Modifier.padding(start = 6.dp))
            }
        }
    }
}
