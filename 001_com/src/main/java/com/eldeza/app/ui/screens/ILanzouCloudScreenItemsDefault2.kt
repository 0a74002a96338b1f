/*
 * Turns a per-file key function into a lookup by index over a fixed list.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

class ILanzouCloudScreenItemsDefault2(
    val key: Function1<ShareFile, Any>,
    val items: List<ShareFile>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(items[index])
}
