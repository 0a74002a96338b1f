package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.components.rememberDownloadDirPicker
import com.eldeza.app.ui.resolve.BackToParentItem
import com.eldeza.app.ui.resolve.CrumbBar
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.theme.animateItemIfAllowed
import com.eldeza.app.ui.viewmodel.GuangYaCloudUiState
import com.eldeza.app.ui.viewmodel.GuangYaCloudViewModel

private const val ROOT_NAME = "光鸭云盘"

/**
 * 光鸭云盘文件页：列表（[GuangYaCloudContent]）与它打开的面板和对话框：文件操作、新建文件夹、
 * 分享（提取码与有效期）、移动、删除确认。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuangYaCloudScreen(viewModel: GuangYaCloudViewModel, scrollBehavior: TopAppBarScrollBehavior, onExit: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    val pickDownloadDir = rememberDownloadDirPicker()
    val showActionSheet = remember { mutableStateOf(false) }
    val showCreateFolder = remember { mutableStateOf(false) }
    val showShare = remember { mutableStateOf(false) }
    val showMove = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    LaunchedEffect(viewModel) { viewModel.loadRoot() }
    GuangYaCloudContent(
        state, viewModel, listState, onExit, scrollBehavior,
        showActionSheet, showCreateFolder, showShare, showMove, showDeleteConfirm, pickDownloadDir,
    )
    val target = viewModel.actionTarget
    if (showActionSheet.value && target != null) {
        CloudFileActionSheet(
            file = target,
            onDismiss = { showActionSheet.value = false },
            onDownload = { viewModel.download(target) },
            onDownloadTo = { pickDownloadDir { dir -> viewModel.download(target, dir) } },
            // 分享先选提取码与有效期：交给分享对话框。
            onShare = { showActionSheet.value = false; showShare.value = true; null },
            onRename = { name -> viewModel.rename(target, name) },
            onDelete = { viewModel.deleteSelected() },
            onOpenMove = { viewModel.openMoveRoot() },
            moveDirName = viewModel.moveDirName,
            onMoveHere = { viewModel.moveHere() },
            moveList = { GuangYaMoveList(viewModel) },
        )
    }
    if (showCreateFolder.value) {
        CreateFolderDialog(onCreate = { viewModel.createFolder(it) }, onDismiss = { showCreateFolder.value = false })
    }
    if (showShare.value) GuangYaShareDialog(viewModel) { showShare.value = false }
    if (showMove.value) {
        CloudMoveSheet(viewModel.moveDirName, onMoveHere = { viewModel.moveHere() }, onDismiss = { showMove.value = false }) {
            GuangYaMoveList(viewModel)
        }
    }
    if (showDeleteConfirm.value) {
        DeleteConfirmDialog(viewModel.selected.size, onConfirm = { viewModel.deleteSelected() }, onDismiss = { showDeleteConfirm.value = false })
    }
}

/** 列表头：返回、标题与文件数、刷新、新建文件夹、全选 / 退出多选。 */
@Composable
internal fun ListHeader(
    viewModel: GuangYaCloudViewModel,
    state: GuangYaCloudUiState.Loaded,
    onExit: () -> Unit,
    showCreateFolder: MutableState<Boolean>,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onExit) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回") }
        Column(Modifier.weight(1f)) {
            Text(state.pathNames.lastOrNull() ?: ROOT_NAME, style = MaterialTheme.typography.titleLarge)
            Text("${state.files.size} 项", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        IconButton(onClick = { viewModel.refresh() }) { Icon(Icons.Outlined.Refresh, contentDescription = "刷新") }
        IconButton(onClick = { showCreateFolder.value = true }) { Icon(Icons.Outlined.CreateNewFolder, contentDescription = "新建文件夹") }
        if (viewModel.multiSelectMode) {
            IconButton(onClick = { viewModel.exitMultiSelect() }) { Icon(Icons.Outlined.Close, contentDescription = "退出多选") }
        } else {
            IconButton(onClick = { viewModel.selectAll() }) { Icon(Icons.Outlined.Checklist, contentDescription = "全选") }
        }
    }
}

/** 面包屑与“返回上一级”。 */
@Composable
internal fun LazyItemScope.BreadcrumbBar(viewModel: GuangYaCloudViewModel) {
    val state by viewModel.uiState.collectAsState()
    Column {
        CrumbBar(ROOT_NAME, (state as? GuangYaCloudUiState.Loaded)?.pathNames.orEmpty()) { viewModel.navigateTo(it) }
        BackToParentItem { viewModel.goBack() }
    }
}

@Composable
internal fun EmptyFolderPlaceholder() {
    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        Text("此文件夹为空", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** 一行文件：点文件夹进入、点文件打开操作面板；长按进入多选。 */
@Composable
internal fun LazyItemScope.FileListItem(file: ShareFile, viewModel: GuangYaCloudViewModel, showActionSheet: MutableState<Boolean>) {
    val openActions = { viewModel.actionTarget = file; showActionSheet.value = true }
    ShareFileRow(
        file = file,
        onClick = { if (file.isdir) viewModel.openFolder(file) else openActions() },
        modifier = animateItemIfAllowed(),
        onLongClick = { viewModel.enterMultiSelect(file) },
        onMore = openActions.takeUnless { viewModel.multiSelectMode },
        selected = file in viewModel.selected,
        multiSelectMode = viewModel.multiSelectMode,
        onToggleSelect = { viewModel.toggleSelect(file) },
    )
}

/** 移动目标浏览：当前目录的子文件夹，点进去继续选。 */
@Composable
private fun GuangYaMoveList(viewModel: GuangYaCloudViewModel) {
    val folders by viewModel.moveFolders.collectAsState()
    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (viewModel.moveDirName != ROOT_NAME) item { BackToParentItem { viewModel.moveBack() } }
        items(folders, key = { it.fid }) { dir -> ShareFileRow(dir, onClick = GuangYaOpenMoveFolderAction(viewModel, dir)) }
    }
}

/** 分享：先选提取码（留空则无）与有效期，再生成链接。 */
@Composable
private fun GuangYaShareDialog(viewModel: GuangYaCloudViewModel, onDismiss: () -> Unit) {
    var passcode by remember { mutableStateOf((1..4).map { "abcdefghjkmnpqrstuvwxyz23456789".random() }.joinToString("")) }
    var days by remember { mutableStateOf(7) }
    var confirmed by remember { mutableStateOf(false) }
    if (confirmed) {
        ShareLinkDialog(onShare = { viewModel.share(passcode.trim().ifBlank { null }, days) }, onDismiss = onDismiss)
        return
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("分享") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(passcode, { passcode = it.take(4) }, singleLine = true, label = { Text("提取码（留空则不设）") })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(1 to "1 天", 7 to "7 天", 30 to "30 天", 0 to "永久").forEach { (d, label) ->
                        FilterChip(selected = days == d, onClick = { days = d }, label = { Text(label) })
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { confirmed = true }) { Text("创建链接") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
