/*
 * Adapts a per-file key function to an index-based lookup over items.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

private class ItemKeyAt(
    private val key: (ShareFile) -> Any,
    private val items: List<ShareFile>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
