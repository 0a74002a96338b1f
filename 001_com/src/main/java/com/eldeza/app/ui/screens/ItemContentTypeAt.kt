package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

/**
 * Maps a list index to the content type of the item at that index.
 */
private class ItemContentTypeAt(
    private val contentType: (ShareFile) -> Any?,
    private val items: List<ShareFile>,
) : (Int) -> Any? {
    /**
     * An index outside [items] throws; [contentType] may return null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
