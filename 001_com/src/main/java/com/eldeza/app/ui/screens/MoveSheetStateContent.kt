/*
 * Picks the move sheet's body for each C139CloudUiState: a spinner while loading, the error
 * message, or, once loaded, a list of only the folder entries. Rows come from fileItemContent with
 * the shared view model and are keyed by fid. When no folders remain, a hint saying the current
 * directory can take the move is shown instead of the list.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.C139CloudUiState
import com.eldeza.app.ui.viewmodel.C139CloudViewModel

/**
 * Keying rows by fid keeps each row's state with its file when the list changes; two entries with
 * the same fid in one list make LazyColumn throw.
 */
private fun shareFileKey(file: ShareFile): Any = file.fid

/**
 * The item count equals the list size, and each index maps both to its file's key and to content
 * built by fileItemContent from the same list.
 */
private fun LazyListScope.addFileItems(list: List<ShareFile>, viewModel: C139CloudViewModel) =
    items(count = list.size, key = { shareFileKey(list[it]) }, itemContent = fileItemContent(list, viewModel))

@Composable
internal fun MoveSheetStateContent(
    state: C139CloudUiState,
    viewModel: C139CloudViewModel,
) {
    when (state) {
        is C139CloudUiState.Loading -> {
            Box(Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
        is C139CloudUiState.Error -> {
            Box(Modifier.fillMaxWidth().height(140.dp), contentAlignment = Alignment.Center) {
                Text(
                    text = state.message,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        is C139CloudUiState.Loaded -> {
            // Only entries with isdir set are kept; for example, 3 folders and 5 files give 3
            // rows.
            val list = state.files.filter { it.isdir }
            if (list.isEmpty()) {
                Box(Modifier.fillMaxWidth().height(90.dp), contentAlignment = Alignment.Center) {
                    Text(
                        text = "当前目录没有子文件夹，可直接移动到此处",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // filter returns a new list on each recomposition, so this lambda is reused only
                // while that list is equal to the previous one and the view model is unchanged.
                val addItems: LazyListScope.() -> Unit = remember(list, viewModel) { { addFileItems(list, viewModel) } }
                // The list is capped at 240 dp tall and scrolls inside that height when there are
                // many folders.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    content = addItems,
                )
            }
        }
    }
}
