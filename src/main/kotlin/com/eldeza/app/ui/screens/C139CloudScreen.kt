package com.eldeza.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.components.ScrollToTopButton
import com.eldeza.app.ui.components.rememberDownloadDirPicker
import com.eldeza.app.ui.resolve.BackToParentItem
import com.eldeza.app.ui.viewmodel.C139CloudUiState
import com.eldeza.app.ui.viewmodel.C139CloudViewModel
import com.eldeza.app.ui.viewmodel.DriveFolderViewModel

/**
 * 139 云盘文件页：页头（[CloudTopBarContent]）、文件行（[CloudFileItemContent]）、多选栏
 * （[SelectionActionsContent]），以及它们打开的面板与对话框。长按或“更多”把该文件加入所选并打开
 * 操作面板：只选了一个文件时是单个文件的操作（含重命名），否则是批量操作。打开时回到根目录并加载。
 */
@Composable
fun C139CloudScreen(viewModel: C139CloudViewModel, scrollBehavior: TopAppBarScrollBehavior, onExit: () -> Unit) {
    val listState = rememberLazyListState()
    val pickDownloadDir = rememberDownloadDirPicker()
    val showCreateFolder = remember { mutableStateOf(false) }
    val showActionSheet = remember { mutableStateOf(false) }
    val showShare = remember { mutableStateOf(false) }
    val showMove = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    LaunchedEffect(viewModel) { viewModel.loadRoot() }

    when (val state = viewModel.uiState) {
        C139CloudUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        is C139CloudUiState.Error -> DriveErrorContent(state.message, onExit) { viewModel.refresh() }
        is C139CloudUiState.Loaded -> DriveFileList(
            viewModel.multiSelectMode, viewModel::navigateToLevel, scrollBehavior, listState, state.files, state.pathNames,
            header = { CloudTopBarContent(viewModel, state, onExit, showCreateFolder) },
            row = { index -> CloudFileItemContent(state.files, viewModel, showActionSheet)(this, index) },
            bar = { SelectionActionsContent(viewModel, pickDownloadDir, showShare, showMove, showDeleteConfirm)(this) },
        )
    }

    val moveList: @Composable () -> Unit = {
        Column {
            if (viewModel.movePath.isNotEmpty()) BackToParentItem { viewModel.moveBack() }
            MoveSheetStateContent(viewModel.moveUiState, viewModel)
        }
    }
    val single = viewModel.selected.singleOrNull()
    if (showActionSheet.value && single != null) {
        CloudFileActionSheet(
            file = single,
            onDismiss = { showActionSheet.value = false },
            onDownload = { viewModel.downloadSelected() },
            onDownloadTo = { pickDownloadDir { dir -> viewModel.downloadSelected(dir) } },
            onShare = { viewModel.shareSelected() },
            onRename = { name -> viewModel.rename(single, name) },
            onDelete = { viewModel.deleteSelected() },
            onOpenMove = { viewModel.openMoveRoot() },
            moveDirName = viewModel.moveDirName,
            onMoveHere = { viewModel.moveSelectedHere() },
            moveList = moveList,
        )
    } else if (showActionSheet.value && viewModel.selected.isNotEmpty()) {
        CloudBatchSheet(
            selectedCount = viewModel.selected.size,
            initialStep = BatchStep.MENU,
            onDismiss = { showActionSheet.value = false },
            onDownload = { viewModel.downloadSelected() },
            onDownloadTo = { pickDownloadDir { dir -> viewModel.downloadSelected(dir) } },
            onShare = { viewModel.shareSelected() },
            onDelete = { viewModel.deleteSelected() },
            onOpenMove = { viewModel.openMoveRoot() },
            moveDirName = viewModel.moveDirName,
            onMoveHere = { viewModel.moveSelectedHere() },
            moveList = moveList,
        )
    }
    DriveFolderDialogs(viewModel, showCreateFolder, showShare, showMove, showDeleteConfirm, moveList)
}

/** 移动面板的文件夹行：点击进入该文件夹。 */
internal fun fileItemContent(list: List<ShareFile>, viewModel: C139CloudViewModel): @Composable LazyItemScope.(Int) -> Unit =
    { index -> C139MoveSheetItemContent(list, viewModel)(this, index) }

/**
 * 文件页的列表（百度网盘、123 云盘与 139 云盘共用）：页头、返回上一级、空目录提示、文件行、回到顶部，
 * 多选时底部滑出多选栏。
 */
@Composable
internal fun DriveFileList(
    multi: Boolean,
    navigateToLevel: (Int) -> Unit,
    scrollBehavior: TopAppBarScrollBehavior,
    listState: LazyListState,
    files: List<ShareFile>,
    pathNames: List<String>,
    header: @Composable LazyItemScope.() -> Unit,
    row: @Composable LazyItemScope.(Int) -> Unit,
    bar: @Composable AnimatedVisibilityScope.() -> Unit,
) = Box(Modifier.fillMaxSize()) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().nestedScroll(scrollBehavior.nestedScrollConnection),
        state = listState,
        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = if (multi) 96.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { header() }
        if (pathNames.isNotEmpty()) item { BackToParentItem { navigateToLevel(pathNames.size - 1) } }
        if (files.isEmpty()) item { EmptyFolderText() }
        items(files.size, key = { files[it].fid }) { row(it) }
    }
    ScrollToTopButton(listState, Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = if (multi) 104.dp else 16.dp))
    AnimatedVisibility(
        visible = multi,
        modifier = Modifier.align(Alignment.BottomCenter),
        enter = slideInVertically { it },
        exit = slideOutVertically { it },
        content = bar,
    )
}

/** 多选栏打开的对话框：新建文件夹、分享所选、移动所选、删除确认。 */
@Composable
internal fun DriveFolderDialogs(
    viewModel: DriveFolderViewModel<*>,
    showCreateFolder: MutableState<Boolean>,
    showShare: MutableState<Boolean>,
    showMove: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
    moveList: @Composable () -> Unit,
) {
    if (showCreateFolder.value) {
        CreateFolderDialog(onCreate = { viewModel.createFolder(it) }, onDismiss = { showCreateFolder.value = false })
    }
    if (showShare.value) {
        val files = viewModel.selected.toList()
        ShareLinkDialog(onShare = { viewModel.shareSelected(files = files) }, onDismiss = { showShare.value = false })
    }
    if (showMove.value) {
        CloudMoveSheet(viewModel.moveDirName, onMoveHere = { viewModel.moveSelectedHere() }, onDismiss = { showMove.value = false }, list = moveList)
    }
    if (showDeleteConfirm.value) {
        DeleteConfirmDialog(viewModel.selected.size, onConfirm = { viewModel.deleteSelected() }, onDismiss = { showDeleteConfirm.value = false })
    }
}

/** 文件页加载失败：说明与“关闭”“重试”。 */
@Composable
internal fun DriveErrorContent(message: String, onExit: () -> Unit, onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(message, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = onExit) { Text("关闭") }
                TextButton(onClick = onRetry) { Text("重试") }
            }
        }
    }
}

@Composable
internal fun EmptyFolderText() {
    Text("此文件夹为空", Modifier.fillMaxWidth().padding(vertical = 48.dp), textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
