package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile
import kotlin.jvm.internal.Lambda

/** Maps a list index to the key of the item at that index. */
class ItemKeyLookup(
    private val key: (ShareFile) -> Any,
    private val items: List<ShareFile>,
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * Index must lie within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
