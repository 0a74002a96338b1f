/*
 * Shows the body of the 115 cloud screen by switching on the view model's UI state. It shows a
 * centered spinner while loading, a message with close and retry buttons on error, and a file list
 * once loaded. In the loaded state, the list, a scroll-to-top button and a bulk-action bar share
 * one Box. The view model's multi-select flag decides whether the bar is shown and how much bottom
 * space the list and button leave for it. The caller owns the dialog and sheet visibility flags as
 * MutableState; children here only set them to true.
 */
package com.eldeza.app.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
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
import com.eldeza.app.ui.viewmodel.Pan115CloudUiState
import com.eldeza.app.ui.viewmodel.Pan115CloudViewModel

/** 115 云盘内容：加载态、错误占位与 [Loaded][Pan115CloudUiState.Loaded] 主体，在外层 AnimatedContent 中显示。 */
@Composable
internal fun Pan115CloudContent(
    uiState: Pan115CloudUiState,
    viewModel: Pan115CloudViewModel,
    scrollBehavior: TopAppBarScrollBehavior,
    listState: LazyListState,
    showCreateFolderDialog: MutableState<Boolean>,
    showActionSheet: MutableState<Boolean>,
    pickDownloadDir: ((String) -> Unit) -> Unit,
    showShareDialog: MutableState<Boolean>,
    showMoveDialog: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
    onExitFeature: () -> Unit,
    scope: AnimatedContentScope,
) {
    // Every branch fills the available size, so swapping states does not change the layout
    // footprint.
    when (uiState) {
        is Pan115CloudUiState.Loading -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }
        is Pan115CloudUiState.Error -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The message, spacer and buttons stack vertically and are centered as a group
                // inside the full-size Box.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The horizontal padding keeps long error messages from touching the screen
                    // edges; they wrap centered instead.
                    Text(
                        text = uiState.message,
                        modifier = Modifier.padding(horizontal = 32.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Close leaves the feature entirely through the caller's callback rather
                        // than changing the UI state.
                        OutlinedButton(onClick = onExitFeature) { Text("关闭") }
                        // Retry calls loadRoot() rather than the refresh() used by the header
                        // card.
                        TextButton(
                            onClick = { viewModel.loadRoot() },
                        ) { Text("重试") }
                    }
                }
            }
        }
        is Pan115CloudUiState.Loaded -> {
            // The alias points at the same smart-cast Loaded value as uiState, and the two are
            // used interchangeably below.
            val s = uiState
            // Read once per composition, this flag drives three things: list bottom padding (96 dp
            // vs 16 dp), the scroll button's bottom offset (104 dp vs 16 dp) and the bulk bar's
            // visibility.
            val multi = viewModel.multiSelectMode
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Connecting nestedScroll to the top app bar's scroll behavior lets the bar react
                // as this list scrolls.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .nestedScroll(scrollBehavior.nestedScrollConnection),
                    state = listState,
                    contentPadding = PaddingValues(
                        start = 16.dp,
                        top = 16.dp,
                        end = 16.dp,
                        bottom = if (multi) 96.dp else 16.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The header is always the first row, even when the folder is empty.
                    item {
                        HeaderCard(
                            state = uiState,
                            cookieStatus = s.cookieStatus,
                            userEmail = s.userEmail,
                            user115Id = s.user115Id,
                            viewModel = viewModel,
                            onRefresh = { viewModel.refresh() },
                            onCreateFolder = { showCreateFolderDialog.value = true },
                            onExit = onExitFeature,
                        )
                    }
                    // Breadcrumbs are added only when pathNames has entries, so an empty path
                    // shows no breadcrumb row.
                    if (s.pathNames.isNotEmpty()) {
                        item {
                            PathBreadcrumbs(viewModel = viewModel)
                        }
                    }
                    // The hint row covers the empty case; items() below then adds zero rows.
                    if (s.files.isEmpty()) {
                        item {
                            EmptyListHint()
                        }
                    }
                    // Rows are keyed by fid so Compose keeps each row's state when the list
                    // changes. Keys must be unique in a LazyColumn, so two files sharing a fid
                    // would make it throw.
                    items(
                        count = s.files.size,
                        key = { index -> s.files[index].fid },
                        contentType = { null },
                    ) { index ->
                        val file = s.files[index]
                        // Each row receives the action-sheet flag so that it can open the sheet
                        // itself.
                        FileItem(
                            file = file,
                            viewModel = viewModel,
                            showActionSheet = showActionSheet,
                        )
                    }
                }
                // With the bar visible the button sits 104 dp up, 8 dp above the list's 96 dp
                // bottom padding, so it clears the bar area.
                ScrollToTopButton(
                    listState,
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 16.dp, bottom = if (multi) 104.dp else 16.dp),
                )
                // The lambda returns the full height, so the bar slides in from just below the
                // bottom edge. It enters over 220 ms and exits faster, over 180 ms.
                AnimatedVisibility(
                    visible = multi,
                    modifier = Modifier.align(Alignment.BottomCenter),
                    enter = slideInVertically(animationSpec = tween(220)) { it } +
                        fadeIn(animationSpec = tween(220)),
                    exit = slideOutVertically(animationSpec = tween(180)) { it } +
                        fadeOut(animationSpec = tween(180)),
                ) {
                    // The bar receives the download-folder picker and three dialog flags, and
                    // starts bulk operations through them.
                    Pan115CloudBulkActions(
                        viewModel = viewModel,
                        pickDownloadDir = pickDownloadDir,
                        showShareDialog = showShareDialog,
                        showMoveDialog = showMoveDialog,
                        showDeleteConfirm = showDeleteConfirm,
                    )
                }
            }
        }
    }
}
