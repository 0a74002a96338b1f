/*
 * Adapts a per-file content-type function to an index-based lambda by looking the index up in
 * items.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

class BaiduMoveSheetContentType(
    private val contentType: (ShareFile) -> Any?,
    private val items: List<ShareFile>,
) : (Any?) -> Any? {

    operator fun invoke(index: Int): Any? = contentType(items[index])

    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())
}
