/*
 * Renders the cloud file page from the view model's uiState: a spinner while loading, an error
 * view with retry, or a lazy list with a header, a back-to-parent row, empty-folder text and file
 * rows, plus a multi-select bar that slides up from the bottom. Five local boolean states decide
 * which sheet or dialog is open; they are handed to the header, rows and bar, and each dialog
 * clears its own flag on dismiss. The click classes route a row tap by mode: in multi-select it
 * toggles selection, otherwise it enters a folder or sets actionTarget and opens the action sheet.
 * The move sheet browses folders from the separate moveUiState.
 */
package com.eldeza.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.viewmodel.XunleiCloudUiState
import com.eldeza.app.ui.viewmodel.XunleiCloudViewModel

private const val ROOT_NAME = "迅雷网盘"

/**
 * 迅雷网盘文件页：列表（头部 [XunleiCloudHeaderItem]、行 [XunleiCloudShareFileItem]、多选栏
 * [XunleiCloudMultiSelectBarContent]）与它打开的面板和对话框：文件操作、新建文件夹、分享、移动、删除确认。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun XunleiCloudScreen(viewModel: XunleiCloudViewModel, scrollBehavior: TopAppBarScrollBehavior, onExit: () -> Unit) {
    // Remembered here so the scroll position survives recomposition while the list content
    // changes.
    val listState = rememberLazyListState()
    val pickDownloadDir = rememberDownloadDirPicker()
    // These visibility flags live in this composable rather than in the view model, so they reset
    // whenever the screen leaves composition.
    val showActionSheet = remember { mutableStateOf(false) }
    val showCreateFolder = remember { mutableStateOf(false) }
    val showShare = remember { mutableStateOf(false) }
    val showMove = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // Keyed on viewModel, so this runs once for each view model instance and asks for level 0, the
    // root, on entry.
    LaunchedEffect(viewModel) { viewModel.navigateToLevel(0) }

    when (val state = viewModel.uiState) {
        XunleiCloudUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        is XunleiCloudUiState.Error -> DriveErrorContent(state.message, onExit) { viewModel.refresh() }
        is XunleiCloudUiState.Loaded -> Box(Modifier.fillMaxSize()) {
            val multi = viewModel.multiSelectMode
            LazyColumn(
                modifier = Modifier.fillMaxSize().nestedScroll(scrollBehavior.nestedScrollConnection),
                state = listState,
                contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = if (multi) 96.dp else 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item { XunleiCloudHeaderItem(viewModel, state, onExit, showCreateFolder) }
                // pathNames is empty at the root, so the back row appears only inside a folder.
                if (state.pathNames.isNotEmpty()) item { BackToParentItem { viewModel.goBack() } }
                if (state.files.isEmpty()) item { EmptyFolderText() }
                // For an empty folder this adds no rows, and only the text above is shown.
                items(state.files.size, key = XunleiCloudItemKey({ it.fid }, state.files), contentType = XunleiCloudItemContentType(XunleiCloudNoContentType, state.files)) { index ->
                    XunleiCloudShareFileItem(state.files, viewModel, showActionSheet)(this, index)
                }
            }
            // slideInVertically { it } offsets the bar by its own full height, so it enters from
            // just below the screen edge and leaves the same way.
            AnimatedVisibility(
                visible = multi,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically { it },
                exit = slideOutVertically { it },
            ) {
                XunleiCloudMultiSelectBarContent(viewModel, pickDownloadDir, showShare, showMove, showDeleteConfirm)(this)
            }
        }
    }

    // The title is the last folder entered in the move browser; it falls back to ROOT_NAME at the
    // root, while loading, or on error.
    val moveDirName = (viewModel.moveUiState as? XunleiCloudUiState.Loaded)?.pathNames?.lastOrNull() ?: ROOT_NAME
    val target = viewModel.actionTarget
    // Both the flag and a non-null target are needed; target is read into a local so every lambda
    // acts on the file that was current at composition.
    if (showActionSheet.value && target != null) {
        CloudFileActionSheet(
            file = target,
            onDismiss = { showActionSheet.value = false },
            onDownload = { viewModel.download(listOf(target)) },
            onDownloadTo = { pickDownloadDir { dir -> viewModel.download(listOf(target), dir) } },
            onShare = { viewModel.share(listOf(target)) },
            onRename = { name -> viewModel.rename(target, name) },
            onDelete = { viewModel.deleteSelected(listOf(target)) },
            onOpenMove = { viewModel.openMoveRoot() },
            moveDirName = moveDirName,
            onMoveHere = { viewModel.moveSelectedHere(listOf(target)) },
            moveList = { XunleiMoveList(viewModel) },
        )
    }
    if (showCreateFolder.value) {
        CreateFolderDialog(onCreate = { viewModel.createFolder(it) }, onDismiss = { showCreateFolder.value = false })
    }
    // The share, move and delete dialogs call the no-argument forms, which act on the view model's
    // selection, whereas the action sheet passes listOf(target).
    if (showShare.value) ShareLinkDialog(onShare = { viewModel.share() }, onDismiss = { showShare.value = false })
    if (showMove.value) {
        CloudMoveSheet(moveDirName, onMoveHere = { viewModel.moveSelectedHere() }, onDismiss = { showMove.value = false }) {
            XunleiMoveList(viewModel)
        }
    }
    if (showDeleteConfirm.value) {
        DeleteConfirmDialog(viewModel.selected.size, onConfirm = { viewModel.deleteSelected() }, onDismiss = { showDeleteConfirm.value = false })
    }
}

/** 全选按钮的文字：已全选时为「取消全选」。 */
@Composable
internal fun XunleiCloudSelectAllContent(viewModel: XunleiCloudViewModel, state: XunleiCloudUiState) {
    // Outside Loaded the right side is null, so the comparison is false; with 3 files and 3
    // selected it is true and the label switches to 「取消全选」.
    val all = viewModel.selected.size == (state as? XunleiCloudUiState.Loaded)?.files?.size
    Text(if (all) "取消全选" else "全选")
}

/** 点一行：多选时切换选中，文件夹进入，文件打开操作面板。 */
internal class XunleiCloudItemClick(
    private val viewModel: XunleiCloudViewModel,
    private val file: ShareFile,
    private val showActionSheet: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Multi-select is checked first, so tapping a folder in that mode toggles its selection
     * instead of opening it.
     */
    override fun invoke() = when {
        viewModel.multiSelectMode -> viewModel.toggleSelect(file)
        file.isdir -> viewModel.openFolder(file)
        else -> XunleiCloudSecondaryClick(viewModel, file, showActionSheet)()
    }
}

/** 长按一行：进入多选并选中它。 */
internal class XunleiCloudPrimaryClick(
    private val viewModel: XunleiCloudViewModel,
    private val file: ShareFile,
    @Suppress("unused") private val showActionSheet: MutableState<Boolean>,
) : () -> Unit {
    /**
     * A long press always calls toggleSelect; whether this also turns multi-select on is decided
     * by the view model.
     */
    override fun invoke() = viewModel.toggleSelect(file)
}

/** 「更多」：以这一行打开操作面板。 */
internal class XunleiCloudSecondaryClick(
    private val viewModel: XunleiCloudViewModel,
    private val file: ShareFile,
    private val showActionSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The target is set before the flag so that, on the next composition, the sheet's non-null
        // check already passes.
        viewModel.actionTarget = file
        showActionSheet.value = true
    }
}

/** 移动目标浏览：当前目录的子文件夹，点进去继续选。 */
@Composable
private fun XunleiMoveList(viewModel: XunleiCloudViewModel) {
    // This is null while the move state is loading or failed; the list then shows no back row and
    // no folders.
    val state = viewModel.moveUiState as? XunleiCloudUiState.Loaded
    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (!state?.pathNames.isNullOrEmpty()) item { BackToParentItem { viewModel.moveBack() } }
        // onClick is remembered per (viewModel, dir), so the action object is not rebuilt on every
        // recomposition.
        items(state?.files.orEmpty(), key = { it.fid }) { dir -> ShareFileRow(dir, onClick = remember(viewModel, dir) { XunleiMoveFolderAction(viewModel, dir) }) }
    }
}
