package com.eldeza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.db.BookmarkEntity
import com.eldeza.app.data.network.video.VideoLinkParser
import com.eldeza.app.ui.resolve.BackToParentItem
import com.eldeza.app.ui.resolve.ShareDetailListItemContent
import com.eldeza.app.ui.resolve.ShareFileItemContent
import com.eldeza.app.ui.viewmodel.BaiduCloudViewModel
import com.eldeza.app.ui.viewmodel.C139CloudViewModel
import com.eldeza.app.ui.viewmodel.GuangYaCloudViewModel
import com.eldeza.app.ui.viewmodel.Pan115CloudViewModel
import com.eldeza.app.ui.viewmodel.Pan123CloudViewModel
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel
import com.eldeza.app.ui.viewmodel.ResolveUiState
import com.eldeza.app.ui.viewmodel.ResolveViewModel
import com.eldeza.app.ui.viewmodel.UCCoudViewModel
import com.eldeza.app.ui.viewmodel.XunleiCloudViewModel
import com.eldeza.app.ui.viewmodel.saveCurrentToBookmark
import kotlinx.coroutines.launch

/**
 * 解析页：粘贴分享链接（与提取码）解析；视频链接交给视频页。解析后逐层浏览、下载、转存，
 * 收藏当前分享，查看链接历史；GitHub 仓库另有 README 与上游仓库入口。空白时显示收藏快捷入口。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResolveScreen(
    scrollBehavior: TopAppBarScrollBehavior,
    viewModel: ResolveViewModel,
    quarkViewModel: QuarkCloudViewModel,
    xunleiViewModel: XunleiCloudViewModel,
    baiduViewModel: BaiduCloudViewModel,
    c139ViewModel: C139CloudViewModel,
    ucViewModel: UCCoudViewModel,
    pan123ViewModel: Pan123CloudViewModel,
    pan115ViewModel: Pan115CloudViewModel,
    guangyaViewModel: GuangYaCloudViewModel,
    showShortcuts: Boolean,
    bookmarks: List<BookmarkEntity>,
    onOpenBookmarks: () -> Unit,
    onResolveVideoLink: (String) -> Unit,
) {
    val showHistory = remember { mutableStateOf(false) }
    val showAddBookmark = remember { mutableStateOf(false) }
    val baiduLimitDismissed = remember { mutableStateOf(false) }
    val pendingBaiduAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val showBaiduLimitDialog = remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        when (val state = viewModel.uiState) {
            ResolveUiState.Idle -> ResolveInput(viewModel, showShortcuts, bookmarks, onOpenBookmarks, onResolveVideoLink) { showHistory.value = true }
            ResolveUiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            is ResolveUiState.Error -> Column(Modifier.align(Alignment.Center).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(state.message, style = MaterialTheme.typography.bodyLarge)
                TextButton(onClick = { viewModel.setUiState(ResolveUiState.Idle) }) { Text("返回") }
            }
            is ResolveUiState.Detail -> Column(Modifier.fillMaxSize()) {
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 24.dp, vertical = 12.dp)) {
                    item {
                        ShareDetailListItemContent(
                            viewModel, state.session, viewModel.pathNames,
                            extraHeaderContent = if (viewModel.githubRepoName != null) ({
                                ParentRepoButtonContent(viewModel)
                                if (viewModel.pathNames.isEmpty()) ResolveReadme(viewModel)
                            }) else null,
                            files = state.files,
                            onExit = { viewModel.setUiState(ResolveUiState.Idle) },
                            onShowHistory = { showHistory.value = true },
                            showAddBookmark = showAddBookmark,
                        )
                    }
                    if (viewModel.pathNames.isNotEmpty()) item { BackToParentItem { viewModel.goBack() } }
                    items(state.files.size, key = { state.files[it].fid }) { index ->
                        ShareFileItemContent(
                            state.files, viewModel,
                            { f -> ShareFileBadge(viewModel, f) },
                            baiduLimitDismissed, pendingBaiduAction, showBaiduLimitDialog, index,
                        )
                    }
                    if (state.files.isEmpty()) item { Text("这一层没有文件", Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                if (viewModel.multiSelectMode) Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End)) {
                    if (viewModel.canSave) OutlinedButton(onClick = { viewModel.saveSelected() }) { Text("转存到我的网盘") }
                    Button(onClick = { viewModel.downloadSelected() }, enabled = viewModel.selected.isNotEmpty()) { Text("下载所选（${viewModel.selected.size}）") }
                }
            }
        }
    }

    if (showHistory.value) HistoryDialog(viewModel) { showHistory.value = false }
    if (showAddBookmark.value) AddBookmarkDialog(viewModel) { showAddBookmark.value = false }
    if (showBaiduLimitDialog.value) AlertDialog(
        onDismissRequest = { showBaiduLimitDialog.value = false; pendingBaiduAction.value = null },
        title = { Text("百度网盘下载限制") },
        text = { Text("百度网盘网页下载对大文件和文件夹有限制，可能下载缓慢或失败。仍要下载吗？") },
        confirmButton = {
            TextButton(onClick = {
                baiduLimitDismissed.value = true
                showBaiduLimitDialog.value = false
                pendingBaiduAction.value?.invoke()
                pendingBaiduAction.value = null
            }) { Text("仍然下载") }
        },
        dismissButton = { TextButton(onClick = { showBaiduLimitDialog.value = false; pendingBaiduAction.value = null }) { Text("取消") } },
    )
}

@Composable
private fun ResolveInput(
    viewModel: ResolveViewModel,
    showShortcuts: Boolean,
    bookmarks: List<BookmarkEntity>,
    onOpenBookmarks: () -> Unit,
    onResolveVideoLink: (String) -> Unit,
    onShowHistory: () -> Unit,
) {
    var text by rememberSaveable { mutableStateOf("") }
    var pwd by rememberSaveable { mutableStateOf("") }
    val submit = {
        if (VideoLinkParser.parse(text) != null) onResolveVideoLink(text.trim()) else viewModel.startResolve(text.trim(), pwd.trim())
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = androidx.compose.foundation.layout.PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("分享链接、GitHub 链接或视频链接") }, minLines = 2)
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(pwd, { pwd = it }, Modifier.widthIn(max = 220.dp), label = { Text("提取码（可选）") }, singleLine = true)
                Button(onClick = submit, enabled = text.isNotBlank()) { Text("解析") }
                TextButton(onClick = onShowHistory) { Text("历史") }
                TextButton(onClick = onOpenBookmarks) { Text("收藏") }
            }
        }
        if (showShortcuts && bookmarks.isNotEmpty()) {
            item { Text("收藏快捷入口", style = MaterialTheme.typography.labelLarge) }
            items(bookmarks.size) { index -> HomeShortcutItem(bookmarks, { viewModel.startResolve(it.link, it.pwd) }, index) }
        }
    }
}

@Composable
private fun HistoryDialog(viewModel: ResolveViewModel, onDismiss: () -> Unit) {
    val history by viewModel.history.collectAsState(initial = emptyList())
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("链接历史") },
        text = {
            LazyColumn(Modifier.widthIn(min = 360.dp)) {
                if (history.isEmpty()) item { Text("还没有解析过链接") }
                items(history, key = { it.id }) { h ->
                    Column(Modifier.fillMaxWidth().clickable { onDismiss(); viewModel.startResolve(h.url, h.pwd) }.padding(vertical = 8.dp)) {
                        Text(h.title.ifBlank { h.url }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(h.url, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

@Composable
private fun AddBookmarkDialog(viewModel: ResolveViewModel, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf(viewModel.session?.title.orEmpty()) }
    val category = remember { mutableStateOf(BookmarkEntity.DEFAULT_CATEGORY) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("收藏当前分享") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("标题") }, singleLine = true)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { CategoryChipRow(BookmarkEntity.PRESET_CATEGORIES, category) }
            }
        },
        confirmButton = {
            TextButton(onClick = { scope.launch { viewModel.saveCurrentToBookmark(viewModel.currentLink, title, category.value) }; onDismiss() }) { Text("收藏") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 收藏夹：打开一条收藏即解析它，可删除。 */
@Composable
fun BookmarkScreen(
    bookmarkViewModel: com.eldeza.app.ui.viewmodel.BookmarkViewModel,
    onBack: () -> Unit,
    onResolve: (String, String) -> Unit,
) {
    val bookmarks by bookmarkViewModel.bookmarks.collectAsState()
    com.eldeza.app.ui.BackHandler { onBack() }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Text("我的收藏", style = MaterialTheme.typography.titleLarge)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (bookmarks.isEmpty()) item { Text("还没有收藏", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            bookmarks.groupBy { it.category }.forEach { (category, list) ->
                item { Text(category, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 8.dp)) }
                items(list, key = { it.id }) { b ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        HomeShortcutTile(b, Modifier.weight(1f)) { onResolve(b.link, b.pwd) }
                        TextButton(onClick = { bookmarkViewModel.delete(b) }) { Text("删除", color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        }
    }
}
