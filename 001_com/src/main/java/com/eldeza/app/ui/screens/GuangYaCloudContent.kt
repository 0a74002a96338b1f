/*
 * Draws the cloud file browser body by switching on the UI state: a spinner while loading, a
 * message with cancel and retry buttons on error, and a file list once loaded. The caller owns the
 * list scroll state and every dialog flag, and this code only passes them on to child composables
 * that can flip them. In the loaded state, the view model's multiSelectMode controls three linked
 * things: the list's bottom padding, how high the scroll-to-top button sits, and whether the
 * bottom action bar slides in.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.eldeza.app.ui.components.ScrollToTopButton
import com.eldeza.app.ui.viewmodel.GuangYaCloudUiState
import com.eldeza.app.ui.viewmodel.GuangYaCloudViewModel

// ============================================================================
// 状态路由
// ============================================================================


@Composable
internal fun GuangYaCloudContent(
    state: GuangYaCloudUiState,
    viewModel: GuangYaCloudViewModel,
    listState: LazyListState,
    onExit: () -> Unit,
    scrollBehavior: TopAppBarScrollBehavior,
    showActionSheet: MutableState<Boolean>,
    showCreateFolder: MutableState<Boolean>,
    showShare: MutableState<Boolean>,
    showMove: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
    pickDownloadDir: ((String) -> Unit) -> Unit,
) {
    // The branch is picked by the runtime type of state, so a new state object from the view model
    // recomposes straight into a different layout.
    when (state) {
        is GuangYaCloudUiState.Loading -> {
            // The spinner fills the whole area and is centred, with no list behind it while
            // loading.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }

        is GuangYaCloudUiState.Error -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The 32dp side padding stops long error messages from running to the screen
                    // edges; centre alignment keeps wrapped lines balanced.
                    Text(
                        text = state.message,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 32.dp),
                    )
                    Spacer(Modifier.height(16.dp))
                    // 左侧取消按钮，右侧重新加载
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Cancel only calls the caller's onExit, so how the screen is left is
                        // decided outside this code.
                        OutlinedButton(onClick = onExit) { Text("取消") }
                        // Retry calls viewModel.loadRoot(); any state it publishes re-enters this
                        // when and replaces the error view.
                        TextButton(onClick = { viewModel.loadRoot() }) { Text("重新加载") }
                    }
                }
            }
        }

        is GuangYaCloudUiState.Loaded -> {
            // Children of this Box paint in order, so the action bar and scroll button drawn later
            // sit on top of the list.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                    // The nested scroll connection feeds list scrolling to the top app bar's
                    // scroll behaviour. The bottom padding grows from 16dp to 96dp in multi-select
                    // mode so the last file can scroll clear of the action bar. The scroll-to-top
                    // button is lifted to 104dp in that mode, which is 8dp above the list's
                    // reserved space.
                    LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .nestedScroll(scrollBehavior.nestedScrollConnection),
                    state = listState,
                    contentPadding = PaddingValues(
                        start = 16.dp, top = 16.dp, end = 16.dp,
                        // [多选] 底部操作栏出现时,给列表留出足够底部空间，避免末尾文件被挡住
                        bottom = if (viewModel.multiSelectMode) 96.dp else 16.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The header is always the first item and gets showCreateFolder so it can open
                    // the create-folder dialog.
                    item { ListHeader(viewModel, state, onExit, showCreateFolder) }

                    // 面包屑（有路径才显示）
                    if (state.pathNames.isNotEmpty()) {
                        // The breadcrumb gets only the view model, so it reads the path from there
                        // rather than from state.
                        item { BreadcrumbBar(viewModel) }
                    }

                    // An empty folder still shows the header and breadcrumb, with a single
                    // placeholder item in place of files.
                    if (state.files.isEmpty()) {
                        item { EmptyFolderPlaceholder() }
                    } else {
                        // Items are keyed by fid so row state follows the same file when the list
                        // changes; Compose requires these keys to be unique within the list.
                        items(state.files, key = { it.fid }) { file ->
                            FileListItem(file, viewModel, showActionSheet)
                        }
                    }

                }

                // [多选] 回到顶部按钮:底部操作栏出现时抬高,避免被遮挡。
                ScrollToTopButton(
                    listState,
                    Modifier
                        .align(androidx.compose.ui.Alignment.BottomEnd)
                        .padding(
                            end = 16.dp,
                            bottom = if (viewModel.multiSelectMode) 104.dp else 16.dp,
                        ),
                )

                // [多选模式] 底部操作栏：从底部滑入,丝滑出现/消失。
                androidx.compose.animation.AnimatedVisibility(
                    visible = viewModel.multiSelectMode,
                    enter = androidx.compose.animation.slideInVertically(
                        initialOffsetY = { it },
                        animationSpec = androidx.compose.animation.core.tween(220),
                    ) + androidx.compose.animation.fadeIn(
                        animationSpec = androidx.compose.animation.core.tween(220),
                    ),
                    exit = androidx.compose.animation.slideOutVertically(
                        targetOffsetY = { it },
                        animationSpec = androidx.compose.animation.core.tween(180),
                    ) + androidx.compose.animation.fadeOut(
                        animationSpec = androidx.compose.animation.core.tween(180),
                    ),
                    modifier = Modifier.align(androidx.compose.ui.Alignment.BottomCenter),
                ) {
                    // The bar slides up from its own full height and fades in over 220ms, then
                    // slides down and fades out over a shorter 180ms. It receives the
                    // download-directory picker and the share, move and delete flags so its
                    // buttons can start those flows.
                    MultiSelectActionBar(
                        viewModel = viewModel,
                        pickDownloadDir = pickDownloadDir,
                        showShare = showShare,
                        showMove = showMove,
                        showDeleteConfirm = showDeleteConfirm,
                    )
                }
            }
        }
    }
}
