package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.components.rememberDownloadDirPicker
import com.eldeza.app.ui.viewmodel.BaiduCloudUiState
import com.eldeza.app.ui.viewmodel.BaiduCloudViewModel

/**
 * 百度网盘文件页：页头（[BaiduCloudHeaderItem]）、文件行（[BaiduCloudFileItemContent]）、多选栏
 * （[BaiduCloudSelectionBarContent]），以及它们打开的面板与对话框：文件操作、新建文件夹、分享、
 * 移动、删除确认和下载前的百度限制提示。打开时回到根目录并加载。
 */
@Composable
fun BaiduCloudScreen(viewModel: BaiduCloudViewModel, scrollBehavior: TopAppBarScrollBehavior, onExit: () -> Unit) {
    val listState = rememberLazyListState()
    val pickDownloadDir = rememberDownloadDirPicker()
    val showCreateFolder = remember { mutableStateOf(false) }
    val showActionSheet = remember { mutableStateOf(false) }
    val showShare = remember { mutableStateOf(false) }
    val showMove = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val limitHintDismissed = remember { mutableStateOf(false) }
    val pendingBaiduDownload = remember { mutableStateOf("") }
    val pendingBaiduSaveDir = remember { mutableStateOf("") }
    val showBaiduLimitDialog = remember { mutableStateOf(false) }
    LaunchedEffect(viewModel) { viewModel.navigateToLevel(0) }

    when (val state = viewModel.uiState) {
        BaiduCloudUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        is BaiduCloudUiState.Error -> DriveErrorContent(state.message, onExit) { viewModel.refresh() }
        is BaiduCloudUiState.Loaded -> DriveFileList(
            viewModel.multiSelectMode, viewModel::navigateToLevel, scrollBehavior, listState, state.files, state.pathNames,
            header = { BaiduCloudHeaderItem(viewModel, state, onExit, showCreateFolder) },
            row = { index -> BaiduCloudFileItemContent(state.files, viewModel, showActionSheet)(this, index) },
            bar = {
                BaiduCloudSelectionBarContent(
                    viewModel, pickDownloadDir, limitHintDismissed, pendingBaiduDownload, pendingBaiduSaveDir,
                    showBaiduLimitDialog, showShare, showMove, showDeleteConfirm,
                )(this)
            },
        )
    }

    val target = viewModel.actionTarget
    if (showActionSheet.value && target != null) {
        fun downloadTarget(dir: String?) = maybeShowBaiduLimit(
            limitHintDismissed, pendingBaiduDownload, pendingBaiduSaveDir, showBaiduLimitDialog, listOf(target), "single", dir,
        ) { viewModel.download(listOf(target), dir) }
        CloudFileActionSheet(
            file = target,
            onDismiss = { showActionSheet.value = false },
            onDownload = { downloadTarget(null) },
            onDownloadTo = { pickDownloadDir { dir -> downloadTarget(dir) } },
            onShare = { viewModel.share(listOf(target)) },
            onRename = { name -> viewModel.rename(target, name) },
            onDelete = { viewModel.delete(listOf(target)) },
            onOpenMove = { viewModel.openMoveRoot() },
            moveDirName = moveDirName(viewModel),
            onMoveHere = { viewModel.moveHere(listOf(target)) },
            moveList = { BaiduMoveList(viewModel) },
        )
    }
    if (showCreateFolder.value) {
        CreateFolderDialog(onCreate = { viewModel.createFolder(it) }, onDismiss = { showCreateFolder.value = false })
    }
    if (showShare.value) {
        val files = viewModel.selected.toList()
        ShareLinkDialog(onShare = { viewModel.share(files) }, onDismiss = { showShare.value = false })
    }
    if (showMove.value) {
        CloudMoveSheet(moveDirName(viewModel), onMoveHere = { viewModel.moveHere(viewModel.selected.toList()) }, onDismiss = { showMove.value = false }) {
            BaiduMoveList(viewModel)
        }
    }
    if (showDeleteConfirm.value) {
        DeleteConfirmDialog(viewModel.selected.size, onConfirm = { viewModel.delete(viewModel.selected.toList()) }, onDismiss = { showDeleteConfirm.value = false })
    }
    if (showBaiduLimitDialog.value) {
        AlertDialog(
            onDismissRequest = { showBaiduLimitDialog.value = false },
            title = { Text("百度网盘下载限制") },
            text = { Text("百度网盘网页下载对大文件（超过 50MB）与文件夹有限制：非会员可能限速或下载失败，必要时请改用百度网盘客户端。") },
            confirmButton = {
                TextButton(onClick = {
                    showBaiduLimitDialog.value = false
                    limitHintDismissed.value = true
                    val dir = pendingBaiduSaveDir.value.ifEmpty { null }
                    if (pendingBaiduDownload.value == "batch") {
                        viewModel.downloadSelected(dir)
                    } else {
                        viewModel.actionTarget?.let { viewModel.download(listOf(it), dir) }
                    }
                }) { Text("仍然下载") }
            },
            dismissButton = { TextButton(onClick = { showBaiduLimitDialog.value = false }) { Text("取消") } },
        )
    }
}

private fun moveDirName(viewModel: BaiduCloudViewModel): String =
    (viewModel.moveUiState as? BaiduCloudUiState.Loaded)?.pathNames?.lastOrNull() ?: "百度网盘"

/** 移动面板里当前目录的子文件夹。 */
@Composable
private fun BaiduMoveList(viewModel: BaiduCloudViewModel) {
    val dirs = (viewModel.moveUiState as? BaiduCloudUiState.Loaded)?.files.orEmpty()
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
        items(dirs.size, key = { dirs[it].fid }) { index -> BaiduMoveSheetItemContent(dirs, viewModel)(this, index) }
    }
}

@Composable
internal fun exitIcon() = Icon(Icons.Filled.Close, contentDescription = "退出多选")

@Composable
internal fun backIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")

@Composable
internal fun createFolderIcon() = Icon(Icons.Filled.CreateNewFolder, contentDescription = "新建文件夹")

@Composable
internal fun refreshIcon() = Icon(Icons.Filled.Refresh, contentDescription = "刷新")

/** 全选按钮的图标与文字：已全选时为“取消全选”。 */
@Composable
internal fun selectAllLabel(viewModel: BaiduCloudViewModel, state: BaiduCloudUiState) {
    val all = viewModel.selected.size == (state as BaiduCloudUiState.Loaded).files.size
    Icon(if (all) Icons.Filled.CheckBox else Icons.Outlined.CheckBoxOutlineBlank, contentDescription = null)
    Text(if (all) "取消全选" else "全选")
}

/** 百度网盘网页下载的大文件限制：超过这一大小的文件（以及大小未知的文件夹）下载前先提示。 */
internal const val BAIDU_LIMIT_BYTES = 50L * 1024 * 1024

/**
 * 下载前的百度限制提示：本次运行未点过「仍然下载」且 [files] 里有大文件或文件夹时，记下这次下载
 * （[kind]：`batch` 为多选下载，`single` 为操作面板里的文件；[dir] 为所选下载目录）并打开提示框，
 * 由提示框确认后再下载；否则直接执行 [action]。
 */
fun maybeShowBaiduLimit(
    limitHintDismissed: MutableState<Boolean>,
    pendingBaiduDownload: MutableState<String>,
    pendingBaiduSaveDir: MutableState<String>,
    showBaiduLimitDialog: MutableState<Boolean>,
    files: Collection<ShareFile>,
    kind: String,
    dir: String? = null,
    action: () -> Unit,
) {
    if (limitHintDismissed.value || files.none { it.isdir || it.fsize > BAIDU_LIMIT_BYTES }) {
        action()
        return
    }
    pendingBaiduDownload.value = kind
    pendingBaiduSaveDir.value = dir.orEmpty()
    showBaiduLimitDialog.value = true
}
