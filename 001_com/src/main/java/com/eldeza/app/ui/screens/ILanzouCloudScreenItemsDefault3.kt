/*
 * Turns a per-file content-type function into a lookup by index, in the same way as the key
 * adapter.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile

class ILanzouCloudScreenItemsDefault3(
    val contentType: Function1<ShareFile, Any?>,
    val items: List<ShareFile>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
