/*
 * Adapts a per-file key function into an index-based lookup over the captured list.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

private class BatchMoveKey(
    private val key: (ShareFile) -> Any,
    private val items: List<ShareFile>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
