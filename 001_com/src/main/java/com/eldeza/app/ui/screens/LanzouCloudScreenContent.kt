/*
 * Renders the body of the cloud file browser for one UI state: a centred spinner while loading, a
 * scrolling list once loaded, and a message with Back and Retry buttons on error.
 * LanzouCloudScreenContent holds the view model, the scroll objects and the MutableState flags,
 * and invoke passes them down to the header, the file rows and the multi-select action bar. In the
 * loaded state the view model's multiSelectMode sets the list's bottom padding, moves the
 * scroll-to-top button and shows or hides the animated action bar. buildLoadedContent casts its
 * state to Loaded, so it may only be called from that branch.
 */
package com.eldeza.app.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.lazy.LazyListScope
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

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.components.ScrollToTopButton
import com.eldeza.app.ui.viewmodel.LanzouCloudUiState
import com.eldeza.app.ui.viewmodel.LanzouCloudViewModel

/**
 * Holds callbacks and shared MutableState so that invoke can forward them to child content; invoke
 * passes these flags on and never reads or writes them itself.
 */
internal class LanzouCloudScreenContent(
    private val onExit: () -> Unit,
    private val viewModel: LanzouCloudViewModel,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val listState: LazyListState,
    private val showCreateFolder: MutableState<Boolean>,
    private val showActionSheet: MutableState<ShareFile?>,
    private val pickDownloadDir: ((String) -> Unit) -> Unit,
    private val showShare: MutableState<Boolean>,
    private val showMove: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    /**
     * Being an operator, an instance is called like a composable function; the full-screen Box in
     * each branch fills whatever space the caller gives.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        state: LanzouCloudUiState
    ) {
        when (state) {
            is LanzouCloudUiState.Loading -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
            is LanzouCloudUiState.Loaded -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Read once so the list padding, the button offset and the bar visibility all
                    // come from the same value in one composition.
                    val hasMultiSelect = viewModel.multiSelectMode
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .fillMaxSize()
                            .nestedScroll(scrollBehavior.nestedScrollConnection),
                        contentPadding = PaddingValues(
                            start = 16.dp, end = 16.dp, top = 16.dp,
                            bottom = if (hasMultiSelect) 96.dp else 16.dp
                        ),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        buildLoadedContent(state, viewModel, onExit, showCreateFolder, showActionSheet)
                    }
                    
                    ScrollToTopButton(
                        listState,
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(
                                end = 16.dp,
                                bottom = if (hasMultiSelect) 104.dp else 16.dp
                            )
                    )
                    
                    // The lambda passes the full height, so the bar slides in from just below its
                    // final position over 220 ms and leaves the same way over 180 ms, fading at
                    // the same time.
                    AnimatedVisibility(
                        visible = hasMultiSelect,
                        modifier = Modifier.align(Alignment.BottomCenter),
                        enter = slideInVertically(animationSpec = tween(220)) { it } +
                                fadeIn(animationSpec = tween(220), initialAlpha = 0f),
                        exit = slideOutVertically(animationSpec = tween(180)) { it } +
                                fadeOut(animationSpec = tween(180), targetAlpha = 0f)
                    ) {
                        // A new LanzouCloudActions is built on each recomposition and invoked at
                        // once with the AnimatedVisibilityScope as its receiver.
                        LanzouCloudActions(
                            viewModel = viewModel,
                            pickDownloadDir = pickDownloadDir,
                            showShare = showShare,
                            showMove = showMove,
                            showDeleteConfirm = showDeleteConfirm
                        )(this)
                    }
                }
            }
            is LanzouCloudUiState.Error -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = state.message,
                            modifier = Modifier.padding(horizontal = 32.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.height(16.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            OutlinedButton(onClick = onExit) {
                                Text("Back")
                            }
                            // Retry always reloads the root folder, not the folder that was open
                            // when the error happened.
                            TextButton(onClick = { viewModel.loadRoot() }) {
                                Text("Retry")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Precondition: state must be LanzouCloudUiState.Loaded, or the cast below throws
 * ClassCastException. Items are added in this order: header, optional path bar, optional empty
 * placeholder, then one row per file.
 */
private fun LazyListScope.buildLoadedContent(
    state: LanzouCloudUiState,
    viewModel: LanzouCloudViewModel,
    onExit: () -> Unit,
    showCreateFolder: MutableState<Boolean>,
    showActionSheet: MutableState<ShareFile?>
) {
    val loadedState = state as LanzouCloudUiState.Loaded
    // Header item
    item {
        // The header receives the original state parameter rather than the cast value; both are
        // the same object.
        LanzouCloudHeaderItem(
            state = state,
            onExit = onExit,
            showCreateFolder = showCreateFolder,
            model = viewModel
        )
    }

    // Path bar, only below the root folder
    if (loadedState.pathNames.isNotEmpty()) {
        item {
            // The path bar gets only the view model, so any path it shows comes from there and not
            // from loadedState.
            PathBarContent(
                viewModel = viewModel
            )
        }
    }

    // Placeholder for an empty folder
    if (loadedState.files.isEmpty()) {
        item {
            // For an empty list, the items call below adds no rows, so this placeholder is the
            // only item after the header and path bar.
            EmptyTextContent()
        }
    }

    // File rows, keyed by fid
    items(
        items = loadedState.files,
        key = { it.fid }
    ) { file ->
        FileItemContent(
            file = file,
            viewModel = viewModel,
            showActionSheet = showActionSheet
        )
    }
}
