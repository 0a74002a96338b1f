/*
 * Turns a per-file content-type function into one looked up by index over the captured list, which
 * the index must fall within.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

private class BatchMoveContentType(
    private val contentType: (ShareFile) -> Any?,
    private val items: List<ShareFile>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
