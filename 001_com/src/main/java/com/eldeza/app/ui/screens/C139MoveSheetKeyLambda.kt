/*
 * Turns a per-file key function into an index-based one by applying it to items[p1].
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

class C139MoveSheetKeyLambda(private val key: ((ShareFile) -> Any), private val items: List<ShareFile>) : ((Int) -> Any) {
    override fun invoke(p1: Int): Any = key(items[p1])
}
