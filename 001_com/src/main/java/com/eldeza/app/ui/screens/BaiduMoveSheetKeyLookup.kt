/*
 * Turns a list index into an item key by applying key to the item at that index.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

class BaiduMoveSheetKeyLookup(
    private val key: (ShareFile) -> Any,
    private val items: List<ShareFile>,
) : (Any?) -> Any? {

    operator fun invoke(index: Int): Any = key(items[index])

    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())
}
