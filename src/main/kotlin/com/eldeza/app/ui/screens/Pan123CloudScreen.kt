package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.components.rememberDownloadDirPicker
import com.eldeza.app.ui.resolve.BackToParentItem
import com.eldeza.app.ui.resolve.CrumbBar
import com.eldeza.app.ui.viewmodel.Pan123CloudUiState
import com.eldeza.app.ui.viewmodel.Pan123CloudViewModel

/**
 * 123 云盘文件页：页头、文件行（[Pan123ShareFileItemContent]）、多选栏（[Pan123MultiSelectBarContent]），
 * 以及它们打开的面板与对话框：文件操作、新建文件夹、分享、移动、删除确认。打开时回到根目录并加载。
 */
@Composable
fun Pan123CloudScreen(viewModel: Pan123CloudViewModel, scrollBehavior: TopAppBarScrollBehavior, onExit: () -> Unit) {
    val listState = rememberLazyListState()
    val pickDownloadDir = rememberDownloadDirPicker()
    val showCreateFolder = remember { mutableStateOf(false) }
    val showActionSheet = remember { mutableStateOf(false) }
    val showShare = remember { mutableStateOf(false) }
    val showMove = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    LaunchedEffect(viewModel) { viewModel.loadRoot() }

    when (val state = viewModel.uiState) {
        Pan123CloudUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        is Pan123CloudUiState.Error -> DriveErrorContent(state.message, onExit) { viewModel.refresh() }
        is Pan123CloudUiState.Loaded -> DriveFileList(
            viewModel.multiSelectMode, viewModel::navigateToLevel, scrollBehavior, listState, state.files, state.pathNames,
            header = { Pan123Header(viewModel, state, onExit, showCreateFolder) },
            row = { index -> Pan123ShareFileItemContent(state.files, viewModel, showActionSheet)(this, index) },
            bar = { Pan123MultiSelectBarContent(viewModel, pickDownloadDir, showShare, showMove, showDeleteConfirm)(this) },
        )
    }

    val target = viewModel.actionTarget
    if (showActionSheet.value && target != null) {
        CloudFileActionSheet(
            file = target,
            onDismiss = { showActionSheet.value = false },
            onDownload = { viewModel.downloadFile(target) },
            onDownloadTo = { pickDownloadDir { dir -> viewModel.downloadFile(target, dir) } },
            onShare = { viewModel.shareSelected(files = listOf(target)) },
            onRename = { name -> viewModel.rename(target, name) },
            onDelete = { viewModel.deleteSelected(listOf(target)) },
            onOpenMove = { viewModel.openMoveRoot() },
            moveDirName = viewModel.moveDirName,
            onMoveHere = { viewModel.moveSelectedHere(listOf(target)) },
            moveList = { Pan123MoveList(viewModel) },
        )
    }
    DriveFolderDialogs(viewModel, showCreateFolder, showShare, showMove, showDeleteConfirm) { Pan123MoveList(viewModel) }
}

/** 移动面板里当前目录的子文件夹（[ShareFileItem]：点击进入）。 */
@Composable
private fun Pan123MoveList(viewModel: Pan123CloudViewModel) {
    val dirs = (viewModel.moveUiState as? Pan123CloudUiState.Loaded)?.files.orEmpty().filter { it.isdir }
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
        if (viewModel.movePath.isNotEmpty()) item { BackToParentItem { viewModel.moveBack() } }
        if (dirs.isEmpty()) item { Text("当前目录没有子文件夹，可直接移动到此处", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        items(dirs.size, key = { dirs[it].fid }) { index -> ShareFileItem(dirs, viewModel)(this, index) }
    }
}

/** 页头：多选时为“已选 n 项”与全选，否则为返回、标题、新建文件夹、刷新；下方面包屑。 */
@Composable
private fun Pan123Header(viewModel: Pan123CloudViewModel, state: Pan123CloudUiState.Loaded, onExit: () -> Unit, showCreateFolder: MutableState<Boolean>) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (viewModel.multiSelectMode) {
                IconButton(onClick = { viewModel.exitMultiSelect() }) { Icon(Icons.Filled.Close, "取消") }
                Text("已选 ${viewModel.selected.size} 项", Modifier.weight(1f), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = { viewModel.toggleSelectAll(state.files) }) {
                    Text(if (viewModel.selected.size == state.files.size) "取消全选" else "全选")
                }
            } else {
                IconButton(onClick = onExit) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "退出") }
                Text("123云盘", Modifier.weight(1f), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleMedium)
                IconButton(onClick = { showCreateFolder.value = true }) { Icon(Icons.Filled.CreateNewFolder, "新建文件夹") }
                IconButton(onClick = { viewModel.refresh() }) { Icon(Icons.Filled.Refresh, "刷新") }
            }
        }
        if (!viewModel.multiSelectMode) CrumbBar(rootName = "123云盘", pathNames = state.pathNames, onNavigate = { viewModel.navigateToLevel(it) })
    }
}

/** 点击文件行：文件夹进入，文件打开操作面板（多选时行不给出点击）。 */
internal fun ShareFileTapAction(viewModel: Pan123CloudViewModel, file: ShareFile, showActionSheet: MutableState<Boolean>): () -> Unit = {
    if (file.isdir) viewModel.openFolder(file) else ShareFileMenuAction(viewModel, file, showActionSheet)()
}

/** “更多”：打开该文件的操作面板。 */
internal fun ShareFileMenuAction(viewModel: Pan123CloudViewModel, file: ShareFile, showActionSheet: MutableState<Boolean>): () -> Unit = {
    viewModel.actionTarget = file
    showActionSheet.value = true
}

/** 长按：选中或取消选中该文件（进入多选）。 */
@Suppress("UNUSED_PARAMETER")
internal fun ShareFileLongPressAction(viewModel: Pan123CloudViewModel, file: ShareFile, showActionSheet: MutableState<Boolean>): () -> Unit = {
    viewModel.toggleSelect(file)
}
