package com.eldeza.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.components.rememberDownloadDirPicker
import com.eldeza.app.ui.resolve.BackToParentItem
import com.eldeza.app.ui.resolve.CrumbBar
import com.eldeza.app.ui.viewmodel.ILanzouCloudViewModel
import com.eldeza.app.ui.viewmodel.LanzouCloudUiState
import com.eldeza.app.ui.viewmodel.LanzouCloudViewModel
import com.eldeza.app.ui.viewmodel.LanzouFolderViewModel

/**
 * 蓝奏云文件页：列表由 [LanzouCloudScreenContent] 按状态画出（头部、返回上一级、空目录提示、文件行、
 * 多选操作条），这里放它打开的面板与对话框：单个文件的操作、新建文件夹、分享、移动、删除确认。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanzouCloudScreen(viewModel: LanzouCloudViewModel, scrollBehavior: TopAppBarScrollBehavior, onExit: () -> Unit) {
    val listState = rememberLazyListState()
    val pickDownloadDir = rememberDownloadDirPicker()
    val showCreateFolder = remember { mutableStateOf(false) }
    val showActionSheet = remember { mutableStateOf<ShareFile?>(null) }
    val showShare = remember { mutableStateOf(false) }
    val showMove = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val content = LanzouCloudScreenContent(
        onExit, viewModel, scrollBehavior, listState, showCreateFolder, showActionSheet,
        pickDownloadDir, showShare, showMove, showDeleteConfirm,
    )
    AnimatedContent(viewModel.uiState, contentKey = { it::class }) { state -> content(this, state) }
    LanzouFolderSheets(
        viewModel, pickDownloadDir, showActionSheet.value, { showActionSheet.value = null },
        showCreateFolder, showShare, showMove, showDeleteConfirm,
    ) {
        MoveFolderList(viewModel) { files -> items(files.size, key = { files[it].fid }) { LanzouMoveSheetItemContent(files, viewModel)(this, it) } }
    }
}

/** 返回上一级（只在根目录之下显示）。 */
@Composable
internal fun LazyItemScope.PathBarContent(viewModel: LanzouCloudViewModel) {
    val depth = (viewModel.uiState as? LanzouCloudUiState.Loaded)?.pathNames?.size ?: 0
    BackToParentItem { viewModel.navigateToLevel(depth - 1) }
}

@Composable
internal fun EmptyTextContent() {
    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        Text("此文件夹为空", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun LazyItemScope.FileItemContent(file: ShareFile, viewModel: LanzouCloudViewModel, showActionSheet: MutableState<ShareFile?>) =
    LanzouCloudItemContent(listOf(file), viewModel, showActionSheet)(this, 0)

/** 点按：文件夹打开，文件弹出操作面板。 */
internal fun openFileActions(viewModel: LanzouCloudViewModel, file: ShareFile, showActionSheet: MutableState<ShareFile?>): () -> Unit =
    { if (file.isdir) viewModel.openFolder(file) else showActionSheet.value = file }

/** 长按：进入多选并选中这一项。 */
internal fun longPressFileActions(viewModel: LanzouCloudViewModel, file: ShareFile, showActionSheet: MutableState<ShareFile?>): () -> Unit =
    { viewModel.toggleSelect(file) }

internal fun toggleFileSelection(viewModel: LanzouCloudViewModel, file: ShareFile, showActionSheet: MutableState<ShareFile?>): () -> Unit =
    { viewModel.toggleSelect(file) }

/**
 * 蓝奏云优享版文件页：头部（全选 / 新建文件夹 / 刷新与面包屑）、文件行（[ILanzouFileRow]：
 * 点文件夹进入，点或长按文件弹出操作面板）与多选操作条（[ILanzouCloudScreenActions]）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ILanzouCloudScreen(viewModel: ILanzouCloudViewModel, scrollBehavior: TopAppBarScrollBehavior, onExit: () -> Unit) {
    val listState = rememberLazyListState()
    val pickDownloadDir = rememberDownloadDirPicker()
    val showActionSheet = remember { mutableStateOf(false) }
    val showCreateFolder = remember { mutableStateOf(false) }
    val showMove = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        when (val state = viewModel.uiState) {
            is LanzouCloudUiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            is LanzouCloudUiState.Error -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(state.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row {
                    TextButton(onClick = onExit) { Text("返回") }
                    TextButton(onClick = { viewModel.loadRoot() }) { Text("重试") }
                }
            }
            is LanzouCloudUiState.Loaded -> LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().nestedScroll(scrollBehavior.nestedScrollConnection),
                contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, if (viewModel.multiSelectMode) 96.dp else 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item { ILanzouHeader(viewModel, state, onExit, showCreateFolder) }
                if (state.pathNames.isNotEmpty()) item { BackToParentItem { viewModel.navigateToLevel(state.pathNames.size - 1) } }
                if (state.files.isEmpty()) item { EmptyTextContent() }
                val row = ILanzouFileRow(state.files, viewModel, showActionSheet)
                items(state.files.size, key = { state.files[it].fid }) { row(this, it) }
            }
        }
        AnimatedVisibility(viewModel.multiSelectMode, Modifier.align(Alignment.BottomCenter)) {
            ILanzouCloudScreenActions(viewModel, pickDownloadDir, showMove, showDeleteConfirm)(this)
        }
    }
    val target = viewModel.actionTarget.takeIf { showActionSheet.value || it != null }
    LanzouFolderSheets(
        viewModel, pickDownloadDir, target, { viewModel.actionTarget = null; showActionSheet.value = false },
        showCreateFolder, remember { mutableStateOf(false) }, showMove, showDeleteConfirm,
    ) {
        MoveFolderList(viewModel) { files -> items(files.size, key = { files[it].fid }) { MoveSheetItem(files, viewModel)(this, it) } }
    }
}

@Composable
private fun ILanzouHeader(viewModel: ILanzouCloudViewModel, state: LanzouCloudUiState.Loaded, onExit: () -> Unit, showCreateFolder: MutableState<Boolean>) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onExit) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回") }
            Column(Modifier.weight(1f)) {
                Text(if (viewModel.multiSelectMode) "已选 ${viewModel.selected.size} 项" else "蓝奏云优享版", style = MaterialTheme.typography.titleMedium)
                Text("共 ${state.files.size} 项", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (viewModel.multiSelectMode) {
                IconButton(onClick = { viewModel.exitMultiSelect() }) { Icon(Icons.Outlined.Close, contentDescription = "退出多选") }
            }
            IconButton(onClick = { viewModel.toggleSelectAll(state.files) }) { Icon(Icons.Outlined.Checklist, contentDescription = "全选") }
            IconButton(onClick = { showCreateFolder.value = true }) { Icon(Icons.Outlined.CreateNewFolder, contentDescription = "新建文件夹") }
            IconButton(onClick = { viewModel.refresh() }) { Icon(Icons.Outlined.Refresh, contentDescription = "刷新") }
        }
        CrumbBar("蓝奏云优享版", state.pathNames) { viewModel.navigateToLevel(it) }
    }
}

/** 移动面板的目录列表：当前目录的子文件夹（[rows] 画行），不在根目录时可回到根目录。 */
@Composable
private fun MoveFolderList(viewModel: LanzouFolderViewModel, rows: androidx.compose.foundation.lazy.LazyListScope.(List<ShareFile>) -> Unit) {
    when (val state = viewModel.moveUiState) {
        is LanzouCloudUiState.Loading -> CircularProgressIndicator(Modifier.padding(16.dp))
        is LanzouCloudUiState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
        is LanzouCloudUiState.Loaded -> LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (state.pathNames.isNotEmpty()) item { BackToParentItem { viewModel.openMoveRoot() } }
            rows(state.files)
        }
    }
}

/** 两种蓝奏云文件页共用的面板与对话框；单个文件的操作对 [target]，其余对已选的文件。 */
@Composable
private fun LanzouFolderSheets(
    viewModel: LanzouFolderViewModel,
    pickDownloadDir: ((String) -> Unit) -> Unit,
    target: ShareFile?,
    onTargetDone: () -> Unit,
    showCreateFolder: MutableState<Boolean>,
    showShare: MutableState<Boolean>,
    showMove: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
    moveList: @Composable () -> Unit,
) {
    if (target != null) {
        CloudFileActionSheet(
            file = target,
            onDismiss = onTargetDone,
            onDownload = { viewModel.download(listOf(target)) },
            onDownloadTo = { pickDownloadDir { dir -> viewModel.download(listOf(target), dir) } },
            onShare = { viewModel.share(listOf(target)) },
            onRename = { name -> viewModel.rename(target, name) },
            onDelete = { viewModel.delete(listOf(target)) },
            onOpenMove = { viewModel.openMoveRoot() },
            moveDirName = viewModel.moveDirName,
            onMoveHere = { viewModel.moveHere(listOf(target)) },
            moveList = moveList,
        )
    }
    if (showCreateFolder.value) CreateFolderDialog(onCreate = { viewModel.createFolder(it) }, onDismiss = { showCreateFolder.value = false })
    if (showShare.value) ShareLinkDialog(onShare = { viewModel.shareSelected() }, onDismiss = { showShare.value = false })
    if (showMove.value) CloudMoveSheet(viewModel.moveDirName, onMoveHere = { viewModel.moveSelectedHere() }, onDismiss = { showMove.value = false }, moveList)
    if (showDeleteConfirm.value) {
        DeleteConfirmDialog(viewModel.selected.size, onConfirm = { viewModel.deleteSelected() }, onDismiss = { showDeleteConfirm.value = false })
    }
}
