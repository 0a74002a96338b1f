package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.eldeza.app.data.network.video.VideoMedia

/**
 * Lazy grid item showing one image cell with its selection state.
 */
internal class ImageGridItem(
    private val images: List<IndexedValue<VideoMedia>>,
    private val selected: Set<Int>,
    private val onToggleSelect: (Int) -> Unit,
    private val onPreviewImage: (String, Map<String, String>) -> Unit,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun LazyGridItemScope.invoke(index: Int) {
        // index is the position within images, while indexed.index is the position in the full
        // media list; selection and toggling use the latter.
        val indexed = images[index]
        ImageGridCell(
            media = indexed.value,
            index = index,
            totalCount = images.size,
            isSelected = indexed.index in selected,
            onToggleSelect = { onToggleSelect(indexed.index) },
            onPreviewImage = { onPreviewImage(indexed.value.url, indexed.value.headers) },
        )
    }
}
