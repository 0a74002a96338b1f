/*
 * Maps a list index to a content type by applying the given function to the file at that position.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

class C139MoveSheetContentTypeLambda(private val contentType: ((ShareFile) -> Any?), private val items: List<ShareFile>) : ((Int) -> Any?) {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
