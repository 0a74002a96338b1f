/*
 * Renders one image grid cell, binding its selection and preview callbacks to the entry at the
 * given grid position.
 */
package com.eldeza.app.ui.screens

import androidx.compose.runtime.Composable
import com.eldeza.app.data.network.video.VideoMedia

/**
 * Lazy grid item showing one image cell with its selection state.
 */
@Composable
internal fun ImageGridItem(
    images: List<IndexedValue<VideoMedia>>,
    selected: Set<Int>,
    onToggleSelect: (Int) -> Unit,
    onPreviewImage: (String, Map<String, String>) -> Unit,
    index: Int,
) {
    // Position picks the entry, but selection uses the entry's stored index, so IndexedValue(3, m)
    // at position 0 checks and toggles 3.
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
