package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.viewmodel.ILanzouCloudViewModel

// Row of the move sheet's folder list; clicking a folder opens it as the move target.
internal class MoveSheetItem(private val items: List<Any?>, private val viewModel: ILanzouCloudViewModel) : @Composable (LazyItemScope, Int) -> Unit {
        @Composable
        override fun invoke(scope: LazyItemScope, index: Int) {
          // Every element must be a ShareFile; any other value, null included, makes this cast
          // throw.
          val folder = items[index] as ShareFile
          // The click opens the folder read at composition.
          ShareFileRow(
            file = folder,
            onClick = { viewModel.openMoveFolder(folder) },
          )
        }
      }
