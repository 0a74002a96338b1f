package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile
import kotlin.jvm.internal.Lambda

/** Maps a list index to the content type of the item at that index. */
class ContentTypeLookup(
    private val contentType: (ShareFile) -> Any?,
    private val items: List<ShareFile>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * A null content type is allowed, and index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
